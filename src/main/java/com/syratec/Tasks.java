/*
 * Maps command-line task names to factories that build a Task for one tenant id. `main` looks a
 * task up by name, and `usage` lists the names produced by `toString`.
 */
package com.syratec;

import java.util.function.Function;

public enum Tasks {
    MIGRATE("migrate", MigrateTask::new),
    REPAIR("repair", RepairTask::new);

    private final String name;
    private final Function<Long, Task> taskFactory;

    private Tasks(String name, Function<Long, Task> taskFactory) {
        this.name = name;
        this.taskFactory = taskFactory;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Scans the constants for an exact name match. An unknown name returns null, which `main`
     * treats as a usage error.
     */
    public static Tasks getTaskByName(String name) {
        for (Tasks task : Tasks.values()) {
            if (name.equals(task.name)) {
                return task;
            }
        }
        return null;
    }

    public Task createTask(Long tenantId) {
        return this.taskFactory.apply(tenantId);
    }
}
