// Stand-in for Layer's messaging SDK change listener: the messaging cloud cannot be had here; the
// in-process service tells a device through it which conversations and messages it holds were
// inserted, updated or deleted.
package com.layer.sdk.listeners;

import com.layer.sdk.changes.LayerChangeEvent;

public interface LayerChangeEventListener {
    void onChangeEvent(LayerChangeEvent event);
}
