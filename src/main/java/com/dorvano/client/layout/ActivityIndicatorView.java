/*
 * Builds its whole content in code, from every constructor. The content is a centred vertical
 * column holding an indeterminate progress bar and a label that starts hidden. setText is the only
 * way to fill that label and to show it.
 */
package com.dorvano.client.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jackfelle.jfkit.data.Strings;

/**
 * A full-size overlay showing a spinning indicator with an optional message below it. It consumes
 * touches, so the content under it cannot be used while it is visible.
 */
public class ActivityIndicatorView extends FrameLayout {

    private TextView textView;

    public ActivityIndicatorView(@NonNull Context context) {
        super(context);
        this.setUp(context);
    }

    public ActivityIndicatorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.setUp(context);
    }

    public ActivityIndicatorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setUp(context);
    }

    private void setUp(@NonNull Context context) {
        // Being clickable and focusable makes this view take the touches and focus meant for the
        // views underneath.
        this.setClickable(true);
        this.setFocusable(true);

        // A background from XML attributes or a style is kept. The default colour is applied only
        // when there is none.
        if (this.getBackground() == null) {
            this.setBackgroundColor(0x80000000);
        }

        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);

        final ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // The children are created here, so each constructor calls setUp exactly once and no
        // layout XML is needed.
        container.addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        final TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Hidden, so an indicator without a message shows the spinner alone.
        label.setVisibility(View.GONE);
        final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 16dp is converted to pixels with the context's density, so at density 2 the margin is 32
        // px.
        labelParams.topMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics()));
        container.addView(label, labelParams);
        this.textView = label;

        // The column wraps its content and is centred in this full-size frame.
        this.addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Null or empty text hides the message.
     */
    public void setText(@Nullable String text) {
        this.textView.setText(text);
        this.textView.setVisibility(Strings.isNullOrEmptyString(text) ? View.GONE : View.VISIBLE);
    }
}
