package com.adobe.sign.partner.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class offers a convenience method for creating {@link List}s.
 * <p><strong>NOTE:</strong> while the List is declared as immutable, the
 * elements are <em>NOT</em> immutable!
 */
public final class ListN {
    private ListN() { }

    /**
     * Helper to combine a variable number of objects as a List. This is similar to the
     * new <code>List.of()</code> in JDKs 9+
     * @param <E> the generic data type
     * @param input objects as either parameters or array
     * @return an immutable List
     */
    @SafeVarargs
    public static <E> List<E> of(E... input) {
        if (input.length == 0) {
            return Collections.emptyList();
        } else {
            // The list is a view of the array, so a caller who passes its own array will see later
            // writes to that array through the list.
            return  Collections.unmodifiableList(Arrays.asList(input));
        }
    }
}
