package com.syratec.db;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCAccess;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Opens database accesses to the main database and to each tenant's own database. initializeScc
 * must run once before any create method is called.
 */
public final class ODBCAccessFactory {
    private ODBCAccessFactory() {
        // utility class
    }

    private static String connectionUrl;
    private static DatabaseAccess sccMainAccess;
    private static DatabaseAccess sccCustomerAccess;
    private static Long dataCenterId;

    /**
     * The main clusters are not kept here: SchemaManager reads them from Configuration.
     */
    public static void initializeScc(String connectionUrl, DatabaseAccess sccMainAccess, DatabaseAccess sccCustomerAccess,
            Long dataCenterId, Collection<Long> sccMainClusters) {
        ODBCAccessFactory.connectionUrl = connectionUrl;
        ODBCAccessFactory.sccMainAccess = sccMainAccess;
        ODBCAccessFactory.sccCustomerAccess = sccCustomerAccess;
        ODBCAccessFactory.dataCenterId = dataCenterId;
    }

    public static ODBCAccess createSccMain() throws SQLException {
        return sccMainAccess.open(connectionUrl);
    }

    /**
     * The tenant's connection URL is read from its tenants_db_connections row for this data center.
     */
    public static ODBCAccess createSccCustomer(long tenantId) throws SQLException {
        final String tenantConnectionUrl;
        try (ODBCAccess odbcAccess = createSccMain()) {
            tenantConnectionUrl = (String) odbcAccess.Query(
                    "SELECT connection_url FROM tenants_db_connections WHERE tenant_id = ? AND data_center_id = ?",
                    rs -> rs.getString(1),
                    tenantId,
                    dataCenterId);
        }

        if (tenantConnectionUrl == null) {
            throw new IllegalArgumentException("No database connection for tenant " + tenantId + " in data center " + dataCenterId);
        }

        return sccCustomerAccess.open(tenantConnectionUrl);
    }
}
