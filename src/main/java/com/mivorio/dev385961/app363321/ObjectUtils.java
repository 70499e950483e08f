package com.mivorio.dev385961.app363321;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a value are not.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
