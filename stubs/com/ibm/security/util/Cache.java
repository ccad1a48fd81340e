/*
 * Stand-in for the outside class com.ibm.security.util.Cache: a bounded in-memory cache whose values are held
 * by soft references, so the garbage collector may drop them; the least recently used entry goes first when
 * the cache is full.
 */
package com.ibm.security.util;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Cache {

    private final Map<Object, SoftReference<Object>> map;

    private Cache(final int maxSize) {
        map = new LinkedHashMap<Object, SoftReference<Object>>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, SoftReference<Object>> eldest) {
                return size() > maxSize;
            }
        };
    }

    /** A cache of at most {@code size} entries whose values are softly referenced. */
    public static Cache newSoftMemoryCache(int size) {
        return new Cache(size);
    }

    /** The value stored under the key, or null when there is none or it has been collected. */
    public synchronized Object get(Object key) {
        SoftReference<Object> ref = map.get(key);
        if (ref == null) {
            return null;
        }
        Object value = ref.get();
        if (value == null) {
            map.remove(key);
        }
        return value;
    }

    public synchronized void put(Object key, Object value) {
        map.put(key, new SoftReference<>(value));
    }

    public synchronized void clear() {
        map.clear();
    }

    /** A cache key that wraps a byte array and compares by its content. */
    public static final class EqualByteArray {
        private final byte[] b;
        private final int hash;

        public EqualByteArray(byte[] b) {
            this.b = b;
            this.hash = Arrays.hashCode(b);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this
                    || obj instanceof EqualByteArray && Arrays.equals(b, ((EqualByteArray) obj).b);
        }
    }
}
