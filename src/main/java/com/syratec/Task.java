/*
 * Contract for one per-tenant job, whose `execute` reports success as true and failure as false.
 */
package com.syratec;

public interface Task {
    boolean execute();
}
