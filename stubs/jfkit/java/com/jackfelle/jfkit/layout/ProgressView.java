// Stand-in for the outside library com.jackfelle.jfkit (progress view), written from the app's call sites.
package com.jackfelle.jfkit.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * An indeterminate spinner above a label, in a box centred in the view.
 */
public class ProgressView extends FrameLayout {

    private LinearLayout _contentView;
    private TextView _textView;

    public ProgressView(Context context) {
        super(context);
        setUp(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp(context);
    }

    /** Background colour (ARGB) of the box; null for none. */
    public void setContentBackground(Integer color) {
        _contentView.setBackground((color == null) ? null : new ColorDrawable(color));
    }

    public void setText(int resID) {
        _textView.setText(resID);
    }

    public void setTextFont(Typeface typeface) {
        _textView.setTypeface(typeface);
    }

    private void setUp(Context context) {
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics()));

        _contentView = new LinearLayout(context);
        _contentView.setOrientation(LinearLayout.VERTICAL);
        _contentView.setGravity(Gravity.CENTER_HORIZONTAL);
        _contentView.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        _contentView.addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        _textView = new TextView(context);
        _textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLayoutParams.topMargin = padding / 2;
        _contentView.addView(_textView, textLayoutParams);

        addView(_contentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
