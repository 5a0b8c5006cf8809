// Stand-in for one change reported by Layer's messaging SDK: the messaging cloud cannot be had
// here; the in-process service reports each inserted, updated or deleted object with it.
package com.layer.sdk.changes;

import com.layer.sdk.query.Queryable;

public class LayerChange {
    public enum Type { INSERT, UPDATE, DELETE }

    private final Type type;
    private final Queryable object;

    public LayerChange(Type type, Queryable object) {
        this.type = type;
        this.object = object;
    }

    public Type getChangeType() {
        return type;
    }

    public Queryable getObject() {
        return object;
    }
}
