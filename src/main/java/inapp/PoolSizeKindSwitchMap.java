/*
 * Builds, once when the class loads, a lookup from each PoolSize ordinal to a fixed case number
 * from 1 to 3.
 */
package inapp;

import pool.PoolSize;

public abstract class PoolSizeKindSwitchMap {
    
    public static final int[] poolSizeKindOrdinals;

    static {
        // The array covers every constant, so any constant not assigned below reads 0.
        var arr = new int[PoolSize.values().length];
        arr[PoolSize.UNRESTRICTED_POOL_SIZE.ordinal()] = 1;
        arr[PoolSize.RESTRICTED_POOL_SIZE.ordinal()] = 2;
        arr[PoolSize.SCHEDULED_POOL.ordinal()] = 3;
        poolSizeKindOrdinals = arr;
    }
}
