/*
 * Runs Flyway migrate or repair against one tenant's database. Before that, it checks in the main
 * database that the tenant has a target version and a cluster, and that the cluster is not a
 * configured main cluster. Each public call opens a customer connection and builds a Flyway
 * configuration bound to that single connection. Migrations are read from a filesystem directory,
 * and Flyway's history is kept in fw_schema_version.
 */
package com.syratec.flyway;

import com.syratec.Configuration;
import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.SingleConnectionDataSource;
import com.re.common.ODBCAccess;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaManager {
  /**
   * Orders entries by version with nulls first. Entries with no version, such as repeatable
   * migrations, therefore rank lowest, and `max` picks a versioned entry whenever one exists.
   */
  private final static Comparator<MigrationInfo> VERSION_COMPARATOR = Comparator.comparing(MigrationInfo::getVersion,
      Comparator.nullsFirst(Comparator.naturalOrder()));
  private static final Logger LOGGER = LoggerFactory.getLogger(SchemaManager.class);

  private static final String FILESYSTEM_PREFIX = "filesystem:";
  private static final String SCHEMA_VERSION_TABLE = "fw_schema_version";

  private final String customerMigrationsLocation;
  private final boolean outOfOrder;

  /**
   * Lets `executeCommand` run either migrate or repair with the same connection and configuration
   * set-up.
   */
  private interface FlywayCallable<T> {
    T call(Flyway flyway);
  }

  private FluentConfiguration createFlywayConfiguration(Connection connection, String targetVersion) throws SQLException {
    FluentConfiguration flywayConfiguration = Flyway.configure();

    flywayConfiguration.locations(FILESYSTEM_PREFIX + customerMigrationsLocation);
    flywayConfiguration.outOfOrder(outOfOrder);
    // The schema is the connection's current catalog, so the database chosen by
    // `createSccCustomer` decides where the migrations land.
    flywayConfiguration.schemas(connection.getCatalog());
    // A null target, or "latest" in any letter case such as "LATEST", sets no target, so Flyway
    // applies every pending migration. A value such as "5" applies migrations only up to version
    // 5.
    if (targetVersion != null && !"latest".equalsIgnoreCase(targetVersion)) {
      flywayConfiguration.target(targetVersion);
    }

    flywayConfiguration.table(SCHEMA_VERSION_TABLE);

    // Flyway runs on the very connection that the ODBCAccess handed to `execute`, wrapped as a
    // DataSource.
    flywayConfiguration.dataSource(new SingleConnectionDataSource(connection));
    return flywayConfiguration;
  }

  private <T> T executeCommand(ODBCAccess odbcAccess, String targetVersion, FlywayCallable<T> flywayCallable) throws Exception {
    return odbcAccess.execute(connection -> {
      // Refuses to run when the connection's catalog is "SCIM", even if the tenant checks have
      // passed.
      if ("SCIM".equals(connection.getCatalog())) {
        throw new IllegalArgumentException("Main schema can not be updated");
      }

      FluentConfiguration flywayConfiguration = createFlywayConfiguration(connection, targetVersion);
      final Flyway flyway = flywayConfiguration.load();
      return flywayCallable.call(flyway);
    });
  }

  /**
   * Any failure, including from opening the connection, is rethrown as IllegalStateException with
   * the original message and cause.
   */
  private String executeSchemaUpgrade(long tenantId, String targetVersion) {
    LOGGER.info("Upgrading schema, target version is {}", targetVersion);
    try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
      // After `migrate`, `info().applied()` lists every applied migration, including those from
      // earlier runs. The returned version therefore reflects the whole history and not only this
      // run.
      MigrationInfo[] appliedMigrations = executeCommand(odbcAccess, targetVersion, flyway -> {
        final int numberOfMigrations = flyway.migrate();
        LOGGER.debug("Applied {} migrations", numberOfMigrations);
        return flyway.info().applied();
      });
      LOGGER.info("Schema upgrade completed");
      // This returns the highest applied version. Versions compare numerically, so applied 1, 2
      // and 10 gives "10"; repeatable migrations have no version and count lowest. When nothing
      // versioned is applied the result is null.
      return Arrays.stream(appliedMigrations)
          .max(VERSION_COMPARATOR)
          .map(MigrationInfo::getVersion)
          .map(MigrationVersion::getVersion)
          .orElse(null);

    } catch (Exception e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  private void executeSchemaRepair(long tenantId) {
    LOGGER.info("Repairing schema");
    try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
      // Repair takes no target version, and the callable returns null because nothing uses
      // repair's result.
      executeCommand(odbcAccess, null, flyway -> {
        flyway.repair();
        return null;
      });

      LOGGER.info("Schema reparation completed");
    } catch (Exception e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * The query needs the tenant to have a non-null targetSchemaVersion and a row in
   * tenants_db_connections. A null cluster id is rejected, and so is a cluster listed in
   * scc_main_clusters. When that list is empty, no cluster is rejected on that ground.
   */
  private void verifyTenant(long tenantId) throws SQLException {
    try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
      final Long tenantClusterId = (Long) odbcAccess.Query(
          "SELECT server_cluster_id "
              + "FROM tenants_db_connections tdc "
              + "JOIN tenants t ON tdc.tenant_id = t.id "
              + "WHERE t.id = ? AND t.targetSchemaVersion IS NOT NULL",
          rs -> rs.getLong("server_cluster_id"), tenantId
      );

      if (tenantClusterId == null) {
        throw new IllegalArgumentException("Failed to obtain tenant cluster: " + tenantId);
      }

      if (Configuration.getSccMainClusters().contains(tenantClusterId)) {
        throw new IllegalArgumentException("Cannot upgrade schema for the tenant stored in the main database: " + tenantId);
      }
    }
  }

  /**
   * @param targetVersion use latest version if no target version is specified
   * @return new schema version
   */
  public String upgradeSchema(long tenantId, String targetVersion) throws Exception {
    // Verification runs before any connection to the tenant database is opened.
    verifyTenant(tenantId);
    return executeSchemaUpgrade(tenantId, targetVersion);
  }

  public void repairSchema(long tenantId) throws Exception {
    verifyTenant(tenantId);
    executeSchemaRepair(tenantId);
  }

  /**
   * With outOfOrder true, which both tasks pass, Flyway also applies pending versions that are
   * lower than the highest version already applied.
   */
  public SchemaManager(String customerMigrationsLocation, boolean outOfOrder) {
    this.customerMigrationsLocation = customerMigrationsLocation;
    this.outOfOrder = outOfOrder;
  }
}
