// Stand-in for Layer's messaging SDK queryable type (com.layer.sdk.query.Queryable): the messaging
// cloud cannot be had here; conversations and messages of the in-process service are Queryable,
// and their Property enums say how a query reads them.
package com.layer.sdk.query;

import android.net.Uri;

public interface Queryable {
    Uri getId();

    /** A property that predicates compare and sort descriptors order by. */
    interface Property {
        Object valueOf(Queryable object);
    }
}
