/*
 * Gives each TaskExecutionMode ordinal a fixed case number from 1 to 4, built once when the class
 * loads.
 */
package inapp;

import task.TaskExecutionMode;

public abstract class TaskKindSwitchMap {
    
    public static final int[] taskKindOrdinals;

    static {
        // Sized to all constants, so any unlisted constant reads 0.
        var arr = new int[TaskExecutionMode.values().length];
        arr[TaskExecutionMode.SUBMIT_JOB.ordinal()] = 1;
        arr[TaskExecutionMode.SUBMIT_RUNNABLE.ordinal()] = 2;
        arr[TaskExecutionMode.EXECUTE_JOB.ordinal()] = 3;
        arr[TaskExecutionMode.EXECUTE_RUNNABLE.ordinal()] = 4;
        taskKindOrdinals = arr;
    }
}
