// Stand-in for a batch of changes reported by Layer's messaging SDK: the messaging cloud cannot be
// had here; the in-process service hands the changes of one sync to change listeners with it.
package com.layer.sdk.changes;

import java.util.Collections;
import java.util.List;

public class LayerChangeEvent {
    private final List<LayerChange> changes;

    public LayerChangeEvent(List<LayerChange> changes) {
        this.changes = Collections.unmodifiableList(changes);
    }

    public List<LayerChange> getChanges() {
        return changes;
    }
}
