/*
 * Checks, through a properties file written to a temporary folder, the rules
 * Configuration.initialize applies to the password, the main clusters and the required keys. Each
 * test writes the five required properties plus its own lines, initializes, and reads the result
 * back through Configuration's getters.
 */
package com.syratec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The build sets SCC_ENCRYPTION_KEY for the tests.
 */
class ConfigurationTest {
    private static final List<String> REQUIRED = List.of(
            "driver_class=org.mariadb.jdbc.Driver",
            "connection_url=jdbc:mariadb://localhost:3306/SCIM",
            "username=csm",
            "migrations_location=migrations",
            "data_center_id=1");

    @TempDir
    Path dir;

    /**
     * Each call overwrites the same csm.properties, so a test can initialize several times in a
     * row and only the last file counts.
     */
    private String initialize(List<String> lines) throws Exception {
        final Path properties = Files.write(dir.resolve("csm.properties"), lines);
        Configuration.initialize(properties.toString());
        return Configuration.getPassword();
    }

    private static List<String> with(String... lines) {
        final List<String> all = new ArrayList<>(REQUIRED);
        all.addAll(List.of(lines));
        return all;
    }

    @Test
    void encryptedPasswordIsDecryptedWithTheKeyFromTheEnvironment() throws Exception {
        final byte[] iv = new byte[16];
        // One nonzero byte makes the IV matter: decryption only gives back the password if the
        // first 16 bytes of the value are read as the IV.
        iv[3] = 42;
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(HexFormat.of().parseHex(System.getenv("SCC_ENCRYPTION_KEY")), "AES"),
                new IvParameterSpec(iv));
        // The umlauts check that the plaintext is decoded as UTF-8 and not in a single-byte
        // charset.
        final byte[] ciphertext = cipher.doFinal("pässwörd".getBytes(StandardCharsets.UTF_8));
        final byte[] value = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, value, 0, iv.length);
        System.arraycopy(ciphertext, 0, value, iv.length, ciphertext.length);

        assertEquals("pässwörd", initialize(with("encrypted_password=" + Base64.getEncoder().encodeToString(value))));

        // Flipping a bit of the last byte garbles the last decrypted block, so the padding check
        // fails. The password=plain line shows that a failing encrypted_password is not replaced
        // by the plain one.
        value[value.length - 1] ^= 1;
        final Exception e = assertThrows(IllegalArgumentException.class,
                () -> initialize(with("encrypted_password=" + Base64.getEncoder().encodeToString(value), "password=plain")));
        assertTrue(e.getMessage().contains("does not decrypt"), e.getMessage());
    }

    @Test
    void initializeAppliesItsRules() throws Exception {
        // An empty encrypted_password falls back to password, and the repeated 7 collapses into
        // the set {3, 7}.
        assertEquals("plain", initialize(with("encrypted_password=", "password=plain", "scc_main_clusters=3,7,7")));
        assertEquals(Set.of(3L, 7L), Configuration.getSccMainClusters());

        // driver_class is present here, and the message must name connection_url as the missing
        // key.
        final Exception e = assertThrows(IllegalArgumentException.class,
                () -> initialize(List.of("password=plain", "driver_class=org.mariadb.jdbc.Driver")));
        assertEquals("Required property is missing: connection_url", e.getMessage());
    }
}
