package com.dorvano.utilities;

import android.text.style.URLSpan;

import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.utilities.Utilities;

public abstract class HTML {
    /**
     * Works on a copy, so the input is left unchanged. Every URLSpan over the whole text is
     * swapped for a DefensiveURLSpan with the same URL and range.
     */
    public static android.text.SpannableString applyDefensiveURLSpans(android.text.Spanned spanned, DefensiveURLSpan.Delegate delegate) {
        android.text.SpannableString spannableString = new android.text.SpannableString(spanned);
        int length = spannableString.length();
        URLSpan[] spans = (URLSpan[]) spannableString.getSpans(0, length, URLSpan.class);
        length = spans.length;
        int i = 0;
        while (i < length) {
            URLSpan span = spans[i];
            int spanStart = spannableString.getSpanStart(span);
            int spanEnd = spannableString.getSpanEnd(span);
            spannableString.removeSpan(span);
            // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge is not added to
            // the link.
            spannableString.setSpan(new DefensiveURLSpan(span.getURL(), delegate), spanStart, spanEnd, 33);
            i++;
        }
        return spannableString;
    }

    public static android.text.Spanned newHTMLText(String str) {
        // Before API 24 only the one-argument form exists. Flag 0 is FROM_HTML_MODE_LEGACY.
        if (android.os.Build.VERSION.SDK_INT < 24) {
            return android.text.Html.fromHtml(str);
        }
        return android.text.Html.fromHtml(str, 0);
    }

    public static class DefensiveURLSpan extends android.text.style.URLSpan {
        private final java.lang.ref.WeakReference<Delegate> delegate;

        public DefensiveURLSpan(android.os.Parcel parcel) {
            super(parcel);
            // A span rebuilt from a Parcel has no delegate, so its clicks always try to open the
            // URL.
            this.delegate = null;
        }

        public DefensiveURLSpan(String str) {
            this(str, null);
        }

        public DefensiveURLSpan(String str, Delegate delegate) {
            super(str);
            this.delegate = Utilities.weakWrapObject(delegate);
        }

        public void onClick(android.view.View view) {
            String url = getURL();
            Delegate delegate = Utilities.unwrapObject(this.delegate);
            // With no delegate the link opens. A delegate returning false suppresses opening.
            if (delegate == null || delegate.onTapOnLink(this, url)) {
                try {
                    super.onClick(view);
                } catch (android.content.ActivityNotFoundException e) {
                    Logger.logWarning(this, String.format(java.util.Locale.US, "Failed to open link. [link = '%s']", url), e);
                }
            }
        }

        public interface Delegate {
            boolean onTapOnLink(DefensiveURLSpan defensiveURLSpan, String str);
        }
    }
}
