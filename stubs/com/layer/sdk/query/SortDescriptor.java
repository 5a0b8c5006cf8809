// Stand-in for Layer's messaging SDK sort descriptor (com.layer.sdk.query.SortDescriptor): the
// messaging cloud cannot be had here; the in-process service's queries order their results by it.
package com.layer.sdk.query;

public class SortDescriptor {
    public enum Order { ASCENDING, DESCENDING }

    private final Queryable.Property property;
    private final Order order;

    public SortDescriptor(Queryable.Property property, Order order) {
        this.property = property;
        this.order = order;
    }

    /** Nulls come first in ascending order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    int compare(Queryable left, Queryable right) {
        Comparable a = (Comparable) property.valueOf(left);
        Comparable b = (Comparable) property.valueOf(right);
        int result = a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
        return order == Order.DESCENDING ? -result : result;
    }
}
