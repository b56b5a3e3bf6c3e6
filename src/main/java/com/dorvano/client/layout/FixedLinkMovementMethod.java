/*
 * Finds the clickable span under a tap and hands URL links to the subclass, while other clickable
 * spans run their own onClick. Only down and up events are examined here; all other events go to
 * LinkMovementMethod.
 */
package com.dorvano.client.layout;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * A link movement method that hands a tapped link to {@link #onLinkClick(String)} instead of
 * opening it. Taps outside links are passed on, so the text view does not swallow them.
 */
public abstract class FixedLinkMovementMethod extends LinkMovementMethod {

    public abstract void onLinkClick(@NonNull String link);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        final int action = event.getAction();

        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(widget, buffer, event);
        }

        // The touch point is turned into text layout coordinates by removing the padding and
        // adding the scroll. A tap at x 120 with 20 px of padding and no scroll lands at x 100.
        final int x = (int)event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        final int y = (int)event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

        final Layout layout = widget.getLayout();
        if (layout == null) {
            // Without a layout there is no text to hit.
            return false;
        }

        final int line = layout.getLineForVertical(y);
        final int offset = layout.getOffsetForHorizontal(line, x);

        final ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
        // Returning false leaves the tap to the view, so taps outside links are not consumed.
        if (spans.length == 0) {
            return false;
        }

        // A down on a link returns true to claim the gesture, so the up arrives here too; the link
        // fires only on up. When spans overlap, the first one found is used.
        if (action == MotionEvent.ACTION_UP) {
            final ClickableSpan span = spans[0];
            if (span instanceof URLSpan) {
                this.onLinkClick(((URLSpan)span).getURL());
            }
            else {
                span.onClick(widget);
            }
        }

        return true;
    }
}
