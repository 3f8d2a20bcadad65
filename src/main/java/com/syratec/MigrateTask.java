/*
 * Migrates one tenant's schema in three steps. It reads the tenant's target version from the main
 * database, passes it to `SchemaManager.upgradeSchema`, then stores the version that call returns
 * as the tenant's schemaVersion. Any failure is logged and reported as false instead of being
 * thrown, so the caller goes on with the other tenants.
 */
package com.syratec;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.flyway.SchemaManager;
import com.re.common.ODBCAccess;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrateTask implements Task {
    private static final Logger LOGGER = LoggerFactory.getLogger(MigrateTask.class);

    private final long tenantId;

    @Override
    public boolean execute() {
        try {
            String targetSchemaVersion = null;
            // Reading and writing use separate main connections, and both are closed outside the
            // schema upgrade. No main connection is therefore held while migrations run.
            try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
                targetSchemaVersion = (String) odbcAccess.Query(
                        "SELECT targetSchemaVersion FROM tenants WHERE id = ?",
                        rs -> rs.getString(1),
                        tenantId);
            }

            // A null target stops the task before any schema change is made.
            if (targetSchemaVersion == null) {
                throw new IllegalStateException("Target schema version is null");
            }

            final SchemaManager schemaManager = new SchemaManager(Configuration.getMigrationsLocation(), true);
            final String newVersion = schemaManager.upgradeSchema(tenantId, targetSchemaVersion);
            if (newVersion == null) {
                throw new IllegalStateException("New schema version is null");
            }

            // This update runs only after the upgrade succeeded. If the update itself fails, the
            // schema is already migrated but its version is not recorded, and the task returns
            // false.
            try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
                odbcAccess.InsertUpdate(
                        "UPDATE tenants SET schemaVersion = ? WHERE id = ?",
                        newVersion,
                        tenantId
                );
            }

            return true;
        } catch (Exception e) {
            LOGGER.error("Error migrating schema for tenant[{}]: {}", tenantId, e.getMessage(), e);
            return false;
        }
    }

    public MigrateTask(long tenantId) {
        this.tenantId = tenantId;
    }
}
