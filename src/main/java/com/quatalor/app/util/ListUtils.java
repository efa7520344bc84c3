/*
 * Lets callers that may hold no list yet ask for a position without a null check; a null item is
 * passed to List.indexOf unchanged.
 */
package com.quatalor.app.util;

import java.util.List;

public class ListUtils {

    /**
     * Position of the first element equal to item (by equals, so the domain classes match by
     * their id), or -1 when the list is null or holds no such element.
     */
    public static <T> int indexOf(List<T> list, T item) {
        return list == null ? -1 : list.indexOf(item);
    }
}
