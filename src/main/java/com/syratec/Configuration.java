/*
 * Loads database connection settings, the migrations directory, a data-center id and a set of main
 * cluster ids from a properties file into static fields. The rest of the program reads these
 * fields through the static getters. `initialize` must run before any getter is used, because
 * until then every field is null. `logSettings` writes the loaded values to the log with the
 * password masked.
 */
package com.syratec;

import com.syratec.scc.security.DecryptionSupport;
import com.google.common.base.Splitter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Configuration {
  private Configuration() {
    // utility class
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);

  private static String driverClass;
  private static String connectionUrl;
  private static String username;
  private static String password;
  private static String migrationsLocation;
  private static Long dataCenterId;
  private static Collection<Long> sccMainClusters;

  public static String getDriverClass() {
    return driverClass;
  }

  public static String getConnectionUrl() {
    return connectionUrl;
  }

  public static String getUsername() {
    return username;
  }

  public static String getPassword() {
    return password;
  }

  public static String getMigrationsLocation() {
    return migrationsLocation;
  }

  public static Long getDataCenterId() {
    return dataCenterId;
  }

  public static Collection<Long> getSccMainClusters() {
    return sccMainClusters;
  }

  /**
   * Returns the raw value without trimming it. A key that is absent, or that holds only
   * whitespace, throws IllegalArgumentException naming the key, and `initialize` lets that
   * exception stop startup.
   */
  private static String getRequiredProperty(Properties properties, String key) {
    String value = properties.getProperty(key);
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException("Required property is missing: " + key);
    }

    return value;
  }

  /**
   * Parses a comma list such as "3,7,3" into the set {3, 7}, so duplicates collapse. Items are not
   * trimmed, so "3, 7" fails with NumberFormatException on " 7". A missing or empty property gives
   * an empty set, and then no cluster counts as a main cluster.
   */
  private static Collection<Long> getSccMainClusters(Properties props) {
    final String sccMainClustersString = props.getProperty("scc_main_clusters");
    if (Strings.isEmpty(sccMainClustersString)) {
      return Collections.emptySet();
    }

    return Splitter.on(',')
        .splitToStream(sccMainClustersString)
        .map(Long::parseLong)
        .collect(Collectors.toSet());
  }

  public static void initialize(String propertiesFilePath) throws IOException {
    Properties properties = new Properties();
    try (FileInputStream input = new FileInputStream(propertiesFilePath)) {
      properties.load(input);
    }

    // The decrypted value takes precedence. The plain "password" key is only consulted, and only
    // required, when decryption yields null or blank.
    final String encryptedPassword = properties.getProperty("encrypted_password");
    password = DecryptionSupport.decrypt(encryptedPassword);
    if (password == null || password.trim().isEmpty()) {
      password = getRequiredProperty(properties, "password");
    }

    // Each required key throws if it is missing. Any field assigned before the failing key keeps
    // its new value.
    driverClass = getRequiredProperty(properties, "driver_class");
    connectionUrl = getRequiredProperty(properties, "connection_url");
    username = getRequiredProperty(properties, "username");
    migrationsLocation = getRequiredProperty(properties, "migrations_location");
    // A value that is not numeric throws NumberFormatException here.
    dataCenterId = Long.parseLong(getRequiredProperty(properties, "data_center_id"));
    sccMainClusters = getSccMainClusters(properties);
  }

  public static void logSettings() {
    StringBuilder sb = new StringBuilder();
    sb.append("driver_class").append("=").append(driverClass).append(System.lineSeparator());
    sb.append("connection_url").append("=").append(connectionUrl).append(System.lineSeparator());
    sb.append("username").append("=").append(username).append(System.lineSeparator());
    // The password is masked so that it never reaches the log.
    sb.append("password").append("=").append("*****").append(System.lineSeparator());
    sb.append("migrations_location").append("=").append(migrationsLocation).append(System.lineSeparator());
    sb.append("data_center_id").append("=").append(dataCenterId).append(System.lineSeparator());
    sb.append("scc_main_clusters").append("=").append(sccMainClusters).append(System.lineSeparator());

    LOGGER.info("Configuration: {}{}", System.lineSeparator(), sb.toString());
  }
}
