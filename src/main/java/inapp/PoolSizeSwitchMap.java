/*
 * Holds the same ordinal-to-case-number lookup for PoolSize, filled once in its static
 * initializer.
 */
package inapp;

import pool.PoolSize;

public abstract class PoolSizeSwitchMap {
    
    public static final int[] poolSizeOrdinals;

    static {
        var arr = new int[PoolSize.values().length];
        // Slots are found through ordinal() at load time, so each number stays tied to its
        // constant even if PoolSize is reordered.
        arr[PoolSize.UNRESTRICTED_POOL_SIZE.ordinal()] = 1;
        arr[PoolSize.RESTRICTED_POOL_SIZE.ordinal()] = 2;
        arr[PoolSize.SCHEDULED_POOL.ordinal()] = 3;
        poolSizeOrdinals = arr;
    }
}
