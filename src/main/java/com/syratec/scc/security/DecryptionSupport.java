package com.syratec.scc.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the encrypted_password setting with the AES key that the environment variable
 * SCC_ENCRYPTION_KEY holds in hex (16, 24 or 32 bytes). The key never stands in the settings file.
 */
public final class DecryptionSupport {
  private DecryptionSupport() {
    // utility class
  }

  private static final String KEY_VARIABLE = "SCC_ENCRYPTION_KEY";
  private static final int IV_LENGTH = 16;

  /**
   * The value is the Base64 of a 16-byte IV followed by the AES/CBC/PKCS5Padding ciphertext of the
   * UTF-8 password. A null or empty value is returned as it is.
   */
  public static String decrypt(String encryptedValue) {
    if (encryptedValue == null || encryptedValue.isEmpty()) {
      return encryptedValue;
    }

    final String key = System.getenv(KEY_VARIABLE);
    if (key == null || key.trim().isEmpty()) {
      throw new IllegalStateException("encrypted_password is set, but the environment variable " + KEY_VARIABLE + " is not");
    }

    try {
      final byte[] data = Base64.getDecoder().decode(encryptedValue.trim());
      final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE,
          new SecretKeySpec(HexFormat.of().parseHex(key.trim()), "AES"),
          new IvParameterSpec(data, 0, IV_LENGTH));
      return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new IllegalArgumentException("encrypted_password does not decrypt with the key in " + KEY_VARIABLE, e);
    }
  }
}
