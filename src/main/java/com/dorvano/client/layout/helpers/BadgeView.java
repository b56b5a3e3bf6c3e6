/*
 * A TextView styled as a rounded badge filled with DEFAULT_BADGE_COLOR, with small bold white
 * centred text sized in dp and sp so it scales with the screen. Position and margins are stored in
 * fields and turned into FrameLayout.LayoutParams by applyLayoutParams, which runs after each
 * setter. updateFrameLayoutParams maps the position to a gravity and puts the two margins only on
 * the sides that touch that corner. show and hide switch between VISIBLE and GONE, so a hidden
 * badge takes no space.
 */
package com.dorvano.client.layout.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A small rounded counter laid over another view. Once a position or margin is set, it places
 * itself in that corner of its FrameLayout parent (see the POSITION_ constants), shifted by the
 * badge margin.
 */
public class BadgeView extends AppCompatTextView {

    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

    /**
     * Defaults to top right with the 5 dp margins from setUp, but these only reach the layout
     * params once a setter calls applyLayoutParams.
     */
    private int badgePosition = POSITION_TOP_RIGHT;
    private int horizontalBadgeMargin;
    private int verticalBadgeMargin;

    public BadgeView(@NonNull Context context) {
        super(context);
        this.setUp();
    }

    public BadgeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.setUp();
    }

    public BadgeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setUp();
    }

    private void setUp() {
        // With the 8 dp corner radius, these paddings wrap the text closely; at density 2.0, 5 dp
        // is 10 px and 1 dp is 2 px.
        final int horizontalPadding = this.dipToPixels(5);
        final int verticalPadding = this.dipToPixels(1);

        final GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(this.dipToPixels(8));
        background.setColor(DEFAULT_BADGE_COLOR);

        this.setBackground(background);
        this.setTextColor(Color.WHITE);
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        this.setTypeface(Typeface.DEFAULT_BOLD);
        this.setGravity(Gravity.CENTER);
        this.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        // Stored in pixels, the same unit setBadgeMargin takes, so both paths feed
        // updateFrameLayoutParams the same kind of value.
        this.horizontalBadgeMargin = this.dipToPixels(5);
        this.verticalBadgeMargin = this.dipToPixels(5);
    }

    public void setBadgePosition(int position) {
        this.badgePosition = position;
        this.applyLayoutParams();
    }

    /**
     * Margins in pixels from the corner the badge sits in.
     */
    public void setBadgeMargin(int horizontal, int vertical) {
        this.horizontalBadgeMargin = horizontal;
        this.verticalBadgeMargin = vertical;
        this.applyLayoutParams();
    }

    public void show() {
        this.setVisibility(View.VISIBLE);
    }

    public void hide() {
        this.setVisibility(View.GONE);
    }

    private void applyLayoutParams() {
        // Only FrameLayout params carry gravity; in any other parent the params are left
        // unchanged, and the stored values are used only once a later setter runs in a
        // FrameLayout.
        final ViewGroup.LayoutParams params = this.getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            this.updateFrameLayoutParams((FrameLayout.LayoutParams)params);
            // Setting the same params object again makes the view request a new layout with the
            // changed gravity and margins.
            this.setLayoutParams(params);
        }
        else if (params == null && this.getParent() == null) {
            // Kept until the badge is added to a FrameLayout.
            final FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.updateFrameLayoutParams(frameParams);
            this.setLayoutParams(frameParams);
        }
    }

    private void updateFrameLayoutParams(@NonNull FrameLayout.LayoutParams params) {
        switch (this.badgePosition) {
            case POSITION_TOP_LEFT:
                params.gravity = Gravity.START | Gravity.TOP;
                params.setMargins(this.horizontalBadgeMargin, this.verticalBadgeMargin, 0, 0);
                break;
            case POSITION_BOTTOM_LEFT:
                params.gravity = Gravity.START | Gravity.BOTTOM;
                params.setMargins(this.horizontalBadgeMargin, 0, 0, this.verticalBadgeMargin);
                break;
            case POSITION_BOTTOM_RIGHT:
                params.gravity = Gravity.END | Gravity.BOTTOM;
                params.setMargins(0, 0, this.horizontalBadgeMargin, this.verticalBadgeMargin);
                break;
            case POSITION_CENTER:
                // Centre ignores the badge margins.
                params.gravity = Gravity.CENTER;
                params.setMargins(0, 0, 0, 0);
                break;
            case POSITION_TOP_RIGHT:
            default:
                // Any unknown position value falls back to top right, the default.
                params.gravity = Gravity.END | Gravity.TOP;
                params.setMargins(0, this.verticalBadgeMargin, this.horizontalBadgeMargin, 0);
                break;
        }
    }

    private int dipToPixels(int dip) {
        // Rounds rather than truncates, so 1 dp at density 1.5 gives 2 px instead of 1.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, this.getResources().getDisplayMetrics()));
    }
}
