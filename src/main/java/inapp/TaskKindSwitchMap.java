package inapp;

import job.TaskKind;

public abstract class TaskKindSwitchMap {
    
    public static final int[] taskKindOrdinals;

    static {
        // Indexed by TaskKind ordinal: the four listed kinds read 1 to 4, and any other kind reads
        // 0.
        var arr = new int[TaskKind.values().length];
        arr[TaskKind.SUBMIT_JOB.ordinal()] = 1;
        arr[TaskKind.SUBMIT_RUNNABLE.ordinal()] = 2;
        arr[TaskKind.EXECUTE_JOB.ordinal()] = 3;
        arr[TaskKind.EXECUTE_RUNNABLE.ordinal()] = 4;
        taskKindOrdinals = arr;
    }
}
