/*
 * Runs `SchemaManager.repairSchema` for one tenant and returns true on success. Any exception is
 * logged and turned into false. No schemaVersion is written here.
 */
package com.syratec;

import com.syratec.flyway.SchemaManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepairTask implements Task {
    private static final Logger LOGGER = LoggerFactory.getLogger(RepairTask.class);

    private final long tenantId;

    @Override
    public boolean execute() {
        try {
            final SchemaManager schemaManager = new SchemaManager(Configuration.getMigrationsLocation(), true);
            schemaManager.repairSchema(tenantId);
            return true;
        } catch (Exception e) {
            LOGGER.error("Error migrating schema for tenant[{}]: {}", tenantId, e.getMessage(), e);
            return false;
        }
    }

    public RepairTask(long tenantId) {
        this.tenantId = tenantId;
    }
}
