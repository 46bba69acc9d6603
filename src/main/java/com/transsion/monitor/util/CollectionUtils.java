package com.transsion.monitor.util;

import java.util.Collection;

public class CollectionUtils {

    /**
     * Return {@code true} if the supplied Collection is not {@code null} and not empty.
     * @param collection the Collection to check
     * @return whether the given Collection is not empty
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        // Null is checked first, so a null collection returns false instead of throwing.
        return (collection != null && collection.size()>0);
    }

}
