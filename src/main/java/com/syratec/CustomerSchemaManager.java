/*
 * Command-line entry point that takes a properties file, a file of tenant ids and a task name. It
 * sets up database access, checks that the main database answers, then runs the chosen task for
 * every tenant in parallel. The order in `main` matters: `Configuration.initialize` has to run
 * first because `createDatabaseAccess` and the factory set-up read its getters, and the factory
 * has to be initialized before any connection is opened. The process exits with status 255 when
 * any tenant's task returns false or throws.
 */
package com.syratec;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.DatabaseAccess;
import com.re.common.ODBCAccess;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class CustomerSchemaManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerSchemaManager.class);

    /**
     * Runs SELECT 1 on the main database so that a bad URL or bad credentials fail once, before
     * any tenant work starts.
     */
    private void initialize() throws Exception {
        try (ODBCAccess dbAccess = ODBCAccessFactory.createSccMain()) {
            try (ResultSet rs = dbAccess.Select("SELECT 1")) {
                if (!rs.first()) {
                    throw new IllegalStateException("Cannot connect to main database");
                }
            }
        }
    }

    /**
     * Reads the credentials from Configuration, so it only works after `Configuration.initialize`.
     * The first numeric argument scales with the machine's processor count.
     */
    private static DatabaseAccess createDatabaseAccess() {
        return new DatabaseAccess(
                Configuration.getUsername(),
                Configuration.getPassword(),
                Runtime.getRuntime().availableProcessors(),
                1,
                1,
                120000,
                1,
                3600
        );
    }

    public static void main(String[] args) throws Exception {
        // A wrong argument count prints usage and returns without a non-zero exit status.
        if (args.length != 3) {
            usage();
            return;
        }

        final String propertiesFilePath = args[0];
        final String tenantsFilePath = args[1];
        final String taskName = args[2];

        // Matching is exact and case-sensitive, so "Migrate" is rejected as unknown.
        final Tasks task = Tasks.getTaskByName(taskName);
        if (task == null) {
            usage();
            return;
        }

        Configuration.initialize(propertiesFilePath);
        Configuration.logSettings();

        DatabaseAccess databaseAccess = createDatabaseAccess();
        ODBCAccessFactory.initializeScc(
                Configuration.getConnectionUrl(),
                databaseAccess,
                databaseAccess,
                Configuration.getDataCenterId(),
                Configuration.getSccMainClusters()
        );

        CustomerSchemaManager application = new CustomerSchemaManager();
        application.initialize();

        // The flag is atomic because parallel workers may clear it concurrently. It only ever
        // changes from true to false.
        AtomicBoolean result = new AtomicBoolean(true);
        // Surrounding whitespace is trimmed and blank lines are skipped. A non-numeric line throws
        // NumberFormatException out of the stream, which ends `main` with tenants already
        // processed left as they are.
        try (Stream<Long> tenants = Files.lines(Paths.get(tenantsFilePath))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(Long::parseLong)
        ) {

            tenants.parallel().forEach(tenantId -> {
                try {
                    // The MDC is per thread. It is cleared in `finally` so that a pooled thread
                    // does not carry a stale tenantId into the next tenant's log lines.
                    MDC.put("tenantId", String.valueOf(tenantId));

                    final boolean taskResult = task.createTask(tenantId).execute();
                    if (!taskResult) {
                        result.set(false);
                    }
                } catch (Exception e) {
                    result.set(false);
                    LOGGER.error(e.getMessage(), e);
                } finally {
                    MDC.clear();
                }
            });
        }

        if (!result.get()) {
            System.exit(255);
        }
    }

    private static void usage() {
        final String taskNamesString = Arrays.asList(Tasks.values()).stream()
                .map(Object::toString)
                .collect(Collectors.joining(" | "));

        System.err.println(MessageFormat.format("Usage: java -jar CustomerSchemaManager.jar <propertiesFilePath> <tenantsFilePath> ({0})", taskNamesString));
    }
}
