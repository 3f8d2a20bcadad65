/*
 * Runs CustomerSchemaManager as a separate JVM against a local MariaDB server and checks the
 * databases it leaves behind. Before each test, SCIM is rebuilt from the schema script and the
 * three tenant databases are emptied. Tests then insert tenant rows as root and call run, which
 * writes a properties file and a tenants file. They assert the exit code and then query
 * tenants.schemaVersion, the fw_schema_version history table and information_schema.
 */
package com.syratec;

import com.re.common.ODBCAccess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as its own process on the local MariaDB server, whose root user (empty
 * password) sets up the main database SCIM and the tenant databases csm_tenant_1 to 3.
 */
class CustomerSchemaManagerTest {
    private static final String SERVER = "jdbc:mariadb://localhost:3306/";
    private static final String USAGE = "Usage: java -jar CustomerSchemaManager.jar <propertiesFilePath> <tenantsFilePath> (migrate | repair)";

    @TempDir
    Path dir;
    private Path migrations;
    private String stderr;

    @BeforeEach
    void createDatabases() throws Exception {
        // Migrations are copied into the temporary folder so that a test can edit or swap them
        // without touching the resources.
        migrations = Files.createDirectory(dir.resolve("migrations"));
        try (Stream<Path> files = Files.list(Paths.get("src/test/resources/migrations"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, migrations.resolve(file.getFileName()));
            }
        }

        admin("DROP DATABASE IF EXISTS SCIM; " + Files.readString(Paths.get("src/main/resources/scim-schema.sql")));
        // The program runs as csm_test rather than root, so its own credentials are tested.
        admin("CREATE USER IF NOT EXISTS csm_test IDENTIFIED BY 'csm-test-secret'; GRANT ALL ON *.* TO csm_test");
        for (int i = 1; i <= 3; i++) {
            admin("DROP DATABASE IF EXISTS csm_tenant_" + i + "; CREATE DATABASE csm_tenant_" + i);
        }
    }

    @Test
    void noArgumentsOrAnUnknownTaskPrintsUsage() throws Exception {
        // The paths don't exist, so usage is expected before any file is read, with exit 0;
        // "Migrate" shows that the task name is matched case-sensitively.
        assertEquals(0, run(List.of()));
        assertEquals(USAGE, stderr.trim());
        assertEquals(0, run(List.of("missing.properties", "missing.txt", "Migrate")));
        assertEquals(USAGE, stderr.trim());
    }

    @Test
    void migrateBringsEachTenantToItsTarget() throws Exception {
        addTenant(1, "latest", 10L, 1, "csm_tenant_1");
        addTenant(2, "2", 10L, 1, "csm_tenant_2");

        // The blank tenant line is expected to be skipped. Tenant 1 goes to "latest" (version 3),
        // while tenant 2 stops at its target of "2".
        assertEquals(0, run("migrate", "1", "", "2"), this::log);

        assertEquals("3", query("SELECT schemaVersion FROM SCIM.tenants WHERE id = 1"));
        assertEquals("2", query("SELECT schemaVersion FROM SCIM.tenants WHERE id = 2"));
        assertEquals("3", query("SELECT COUNT(*) FROM csm_tenant_1.fw_schema_version WHERE success"));
        assertEquals("2", query("SELECT COUNT(*) FROM csm_tenant_2.fw_schema_version WHERE success"));
        assertEquals("0", query("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'csm_tenant_2' AND table_name = 'orders'"));
    }

    @Test
    void migrateRecordsTheVersionWhenARepeatableMigrationWasAppliedFirst() throws Exception {
        addTenant(1, "latest", 10L, 1, "csm_tenant_1");
        final Path repeatableOnly = Files.createDirectory(dir.resolve("repeatable"));
        Files.writeString(repeatableOnly.resolve("R__build_info.sql"), "CREATE OR REPLACE VIEW build_info AS SELECT 1 AS one;");
        Files.copy(repeatableOnly.resolve("R__build_info.sql"), migrations.resolve("R__build_info.sql"));
        final Path versioned = migrations;
        migrations = repeatableOnly;
        // With only the repeatable script, the history gets a row without a version; this run's
        // exit code is ignored.
        run("migrate", "1");

        migrations = versioned;
        // The second run has the versioned scripts and the same repeatable script, and must still
        // record version 3.
        assertEquals(0, run("migrate", "1"), this::log);
        assertEquals("3", query("SELECT schemaVersion FROM SCIM.tenants WHERE id = 1"));
    }

    @Test
    void refusedTenantsAreLeftAsTheyWereWhileOthersRun() throws Exception {
        addTenant(1, "latest", 10L, 1, "csm_tenant_1");
        addTenant(3, "latest", 7L, 1, "csm_tenant_3"); // cluster listed in scc_main_clusters
        addTenant(4, "latest", null, 1, null); // no connection row
        addTenant(5, null, 10L, 1, "csm_tenant_3"); // no target version
        addTenant(6, "latest", 10L, 1, "SCIM"); // the main database
        addTenant(8, "latest", 10L, 2, "csm_tenant_3"); // a connection in another data center only

        // Tenant 1 comes last, so it is still migrated after five refusals; any refusal makes the
        // exit code 255.
        assertEquals(255, run("migrate", "3", "4", "5", "6", "8", "1"));

        assertEquals("3", query("SELECT schemaVersion FROM SCIM.tenants WHERE id = 1"));
        assertEquals("0", query("SELECT COUNT(*) FROM SCIM.tenants WHERE schemaVersion IS NOT NULL AND id <> 1"));
        // csm_tenant_3 is the target of tenants 3, 5 and 8, and must stay empty.
        assertEquals("0", query("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'csm_tenant_3'"));
        // SCIM keeps only its two tables, so nothing was migrated into the main database through
        // tenant 6.
        assertEquals("2", query("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'SCIM'"));
    }

    @Test
    void repairRealignsTheChecksumOfAnEditedMigration() throws Exception {
        addTenant(1, "latest", 10L, 1, "csm_tenant_1");
        assertEquals(0, run("migrate", "1"), this::log);

        // Appending a line changes the script's checksum, so the next migrate fails validation
        // until repair records the new checksum.
        Files.writeString(migrations.resolve("V1__create_customer.sql"), "-- edited\n", StandardOpenOption.APPEND);
        assertEquals(255, run("migrate", "1"));
        assertEquals(0, run("repair", "1"), this::log);
        assertEquals(0, run("migrate", "1"), this::log);
    }

    private void addTenant(long id, String target, Long cluster, long dataCenter, String database) throws SQLException {
        try (ODBCAccess root = new ODBCAccess(DriverManager.getConnection(SERVER, "root", ""))) {
            root.InsertUpdate("INSERT INTO SCIM.tenants (id, targetSchemaVersion) VALUES (?, ?)", id, target);
            if (database != null) {
                // The values go in as tenant id, cluster, data center and JDBC URL; the URL is the
                // server URL plus the database name.
                root.InsertUpdate("INSERT INTO SCIM.tenants_db_connections VALUES (?, ?, ?, ?)", id, cluster, dataCenter, SERVER + database);
            }
        }
    }

    private static void admin(String sql) throws SQLException {
        // allowMultiQueries lets one execute run several statements joined by semicolons.
        try (Connection connection = DriverManager.getConnection(SERVER + "?allowMultiQueries=true", "root", "")) {
            connection.createStatement().execute(sql);
        }
    }

    private static String query(String sql) throws SQLException {
        try (ODBCAccess root = new ODBCAccess(DriverManager.getConnection(SERVER, "root", ""))) {
            // Returns the first column of the first row as a string, or null if there is no row,
            // which is why counts are compared as strings like "3".
            return (String) root.Query(sql, rs -> rs.getString(1));
        }
    }

    /**
     * Runs the program with the task on a tenants file of the given lines, as user csm_test.
     */
    private int run(String task, String... tenants) throws Exception {
        // The file is rewritten on every run from the current migrations field, so swapping that
        // field changes the folder the next run uses. The cluster list 3,7 makes cluster 7 a main
        // cluster.
        final Path properties = dir.resolve("csm.properties");
        Files.writeString(properties, String.join(System.lineSeparator(),
                "driver_class=org.mariadb.jdbc.Driver",
                "connection_url=" + SERVER + "SCIM",
                "username=csm_test",
                "password=csm-test-secret",
                "migrations_location=" + migrations,
                "data_center_id=1",
                "scc_main_clusters=3,7"));
        final Path tenantsFile = Files.write(dir.resolve("tenants.txt"), List.of(tenants));
        return run(List.of(properties.toString(), tenantsFile.toString(), task));
    }

    private int run(List<String> args) throws Exception {
        final List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                CustomerSchemaManager.class.getName()));
        command.addAll(args);
        final Process process = new ProcessBuilder(command).redirectOutput(dir.resolve("out.log").toFile()).start();
        // Reading stderr to its end before waitFor keeps the child from blocking on a full pipe;
        // stdout goes to out.log instead.
        stderr = new String(process.getErrorStream().readAllBytes());
        return process.waitFor();
    }

    /**
     * Serves as the assertion message, joining stdout and stderr. A read failure returns its text
     * instead of throwing.
     */
    private String log() {
        try {
            return Files.readString(dir.resolve("out.log")) + stderr;
        } catch (IOException e) {
            return e.toString();
        }
    }
}
