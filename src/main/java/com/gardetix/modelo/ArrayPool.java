package com.gardetix.modelo;

import java.lang.reflect.Array;

/**
 * Shared, globally accessible zero-length arrays, one per component type,
 * so that callers returning empty arrays do not allocate a new one each time.
 */

public class ArrayPool
{

    /**
     * Shared, global, zero-length array of Objects.
     */

    private static Object [] emptyArray = new Object[0] ;

    /**
     * Cache of zero-length arrays, indexed by a hash of the component
     * type's identity hash code. A colliding entry is simply replaced.
     */

    private static Object [] pool = new Object[73];


    /**
     * Returns a shared zero-length array whose component type is
     * <code>componentClass</code>, creating and caching it if needed.
     *
     * @param componentClass the component class of the zero-length array desired.
     *
     * @return A zero-length array of type <code>componentClass[]</code>.
     */

    public static <T> T [] getPooledArray( Class<T> componentClass )
    {
   // Optimize Object[] case.

        if ( componentClass == Object.class )
            return (T []) emptyArray;

   // Do the pool look-up.

        int hash = System.identityHashCode( componentClass ) / 8;
        // The identity hash can be negative. Masking the sign bit keeps the index within 0..72
        // after the modulo.
        int index = (hash & 0x7fffffff) % pool.length;
        Object arrayLazy = pool[ index ];

        // Another component type can hash to the same slot. Its array is then replaced, so both
        // types keep evicting each other.
        if ( arrayLazy == null
                || arrayLazy.getClass().getComponentType() != componentClass ) {
            arrayLazy = Array.newInstance(
                    componentClass, 0 ) ;
            pool[ index ] = arrayLazy;
        }

   // The cached entry is only returned when its component type is
   // componentClass, so the cast is safe.

        return (T[]) arrayLazy ;
    }

    /**
     * Returns the smallest value of the form 2^i - 12 (4 &lt;= i &lt; 32) that is
     * at least minimumCapacity, or minimumCapacity itself if there is none.
     */
    public static int roundUpCapacity(int minimumCapacity) {
        for (int i = 4; i < 32; i++) {
            // The candidates run 4, 20, 52, 116, and so on. An input of 21 returns 52.
            int k = (1 << i)- 12;
            // Zero or negative input returns 4 on the first pass.
            if (minimumCapacity <= k) {
                return k;
            }
        }
        return minimumCapacity;
    }

    /**
     * Applies the rounding of {@link #roundUpCapacity(int)} to a count of
     * 4-byte elements.
     */
    public static int roundUpCount(int minimumCount) {
        // Example: 6 elements are 24 bytes, which rounds up to 52, so the result is 13 elements.
        return roundUpCapacity(minimumCount * 4) / 4;
    }
}
