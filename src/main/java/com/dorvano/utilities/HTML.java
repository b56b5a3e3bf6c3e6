/*
 * Parses HTML into styled text and replaces every link span with a DefensiveURLSpan, which asks an
 * optional delegate before opening a link and logs a warning instead of throwing when no app can
 * open it. newHTMLText picks the Html.fromHtml overload for the running API level, and
 * applyDefensiveURLSpans then rewrites the links on a copy of the parsed text.
 */
package com.dorvano.utilities;

import android.text.style.URLSpan;

import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.utilities.Utilities;

public abstract class HTML {
    public static android.text.SpannableString applyDefensiveURLSpans(android.text.Spanned spanned, DefensiveURLSpan.Delegate delegate) {
        // Works on a new SpannableString, so the spans of the input are left unchanged. Each
        // URLSpan is replaced over the same start and end, and text with no links comes back as a
        // plain copy.
        android.text.SpannableString spannableString = new android.text.SpannableString(spanned);
        int length = spannableString.length();
        URLSpan[] spans = spannableString.getSpans(0, length, URLSpan.class);
        // length is reused as the span count once the text length has served as the search range.
        length = spans.length;
        int i = 0;
        while (i < length) {
            URLSpan span = spans[i];
            int spanStart = spannableString.getSpanStart(span);
            int spanEnd = spannableString.getSpanEnd(span);
            spannableString.removeSpan(span);
            // Text inserted at either edge is not added to the link.
            spannableString.setSpan(new DefensiveURLSpan(span.getURL(), delegate), spanStart, spanEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            i++;
        }
        return spannableString;
    }

    public static android.text.Spanned newHTMLText(String html) {
        // Before API 24 only the one-argument form exists.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return android.text.Html.fromHtml(html);
        }
        return android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY);
    }

    public static class DefensiveURLSpan extends android.text.style.URLSpan {
        private final java.lang.ref.WeakReference<Delegate> delegate;

        public DefensiveURLSpan(android.os.Parcel parcel) {
            // A span restored from a Parcel has no delegate, so its taps always open the link.
            super(parcel);
            this.delegate = null;
        }

        public DefensiveURLSpan(String url) {
            this(url, null);
        }

        public DefensiveURLSpan(String url, Delegate delegate) {
            super(url);
            this.delegate = Utilities.weakWrapObject(delegate);
        }

        public void onClick(android.view.View view) {
            String url = getURL();
            Delegate delegate = Utilities.unwrapObject(this.delegate);
            // The link opens when there is no delegate or when the delegate returns true. A false
            // result leaves the tap unhandled, so the delegate can deal with the URL itself.
            if (delegate == null || delegate.onTapOnLink(this, url)) {
                try {
                    super.onClick(view);
                } catch (android.content.ActivityNotFoundException e) {
                    Logger.logWarning(this, String.format(java.util.Locale.US, "Failed to open link. [link = '%s']", url), e);
                }
            }
        }

        public interface Delegate {
            boolean onTapOnLink(DefensiveURLSpan defensiveURLSpan, String url);
        }
    }
}
