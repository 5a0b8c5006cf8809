// Stand-in for Layer's messaging SDK query predicate (com.layer.sdk.query.Predicate): the
// messaging cloud cannot be had here; the in-process service's queries keep the objects whose
// property matches the value.
package com.layer.sdk.query;

public class Predicate {
    public enum Operator { EQUAL_TO }

    private final Queryable.Property property;
    private final Operator operator;
    private final Object value;

    public Predicate(Queryable.Property property, Operator operator, Object value) {
        this.property = property;
        this.operator = operator;
        this.value = value;
    }

    boolean matches(Queryable object) {
        Object actual = property.valueOf(object);
        switch (operator) {
            case EQUAL_TO:
            default:
                return actual == null ? value == null : actual.equals(value);
        }
    }
}
