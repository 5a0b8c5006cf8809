// Stand-in for Layer's Atlas UI kit item animator
// (com.layer.atlas.util.itemanimators.NoChangeAnimator): the kit is not served; the support
// library's default animator without the cross-fade on changed items, so a message cell that is
// rebound does not flicker.
package com.layer.atlas.util.itemanimators;

import android.support.v7.widget.DefaultItemAnimator;

public class NoChangeAnimator extends DefaultItemAnimator {
    public NoChangeAnimator() {
        setSupportsChangeAnimations(false);
    }
}
