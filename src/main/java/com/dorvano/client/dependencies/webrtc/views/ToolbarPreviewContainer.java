/*
 * Keeps a single preview view as its only child, taking it from whatever parent it had before.
 */
package com.dorvano.client.dependencies.webrtc.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Frame of a preview shown in the assistance toolbar; it holds at most one preview view.
 */
public class ToolbarPreviewContainer extends FrameLayout {

    /**
     * The preview last set. It may since have been moved into another parent, which setPreview
     * allows for.
     */
    private View _preview;

    public ToolbarPreviewContainer(final Context context) {
        super(context);
    }

    public ToolbarPreviewContainer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public View getPreview() {
        return _preview;
    }

    /**
     * Replaces the current preview; the new one is taken from its old parent first. A null
     * preview empties the container.
     */
    public void setPreview(final View preview) {
        // Nothing to do when the same preview is already shown here, or when there was none and
        // none is given.
        if (_preview == preview && (preview == null || preview.getParent() == this)) return;

        // The old preview is removed only if it is still this container's child.
        if (_preview != null && _preview.getParent() == this) {
            removeView(_preview);
        }
        _preview = preview;
        if (preview == null) return;

        // A view that still has a parent cannot be added again, so it is taken from its old parent
        // first.
        if (preview.getParent() instanceof ViewGroup) {
            ((ViewGroup) preview.getParent()).removeView(preview);
        }
        // The preview keeps its own layout params; without any it fills the container.
        addView(preview);
    }
}
