/*
 * Static helpers for the layout code. setBadgeCount is the one place that adds or removes
 * BadgeViews on tabs, and BottomNavigationViewHelper calls it with 0 to clear them. The chooser
 * and FILE_CHOOSER_REQUEST_CODE go together, so a result can be matched to its request.
 */
package com.dorvano.client.layout.helpers;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small layout helpers: tab badges, the file chooser and timestamps for file names.
 */
public final class Utils {

    /**
     * Request code of the chooser opened by showFileChooser; the fragment receives the picked
     * file in onActivityResult under it.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 101;

    /**
     * Every tab badge sits top right with BadgeView's default 5 dp margins, since only the
     * position is set here.
     */
    private static final int TAB_BADGE_POSITION = BadgeView.POSITION_TOP_RIGHT;

    private Utils() {
    }

    /**
     * Shows the count as a badge on the tab, replacing any badge already there. A null or zero
     * count leaves no badge.
     */
    public static void setBadgeCount(@NonNull Context context, @Nullable BottomNavigationItemView itemView, @Nullable Integer count) {
        if (itemView == null) {
            return;
        }

        // Walks backwards because removeViewAt shifts later children down; going forward would
        // skip the child after each removed badge.
        for (int i = itemView.getChildCount() - 1; i >= 0; --i) {
            final View child = itemView.getChildAt(i);
            if (child instanceof BadgeView) {
                itemView.removeViewAt(i);
            }
        }

        if (count == null || count <= 0) {
            return;
        }

        final BadgeView badgeView = new BadgeView(context);
        badgeView.setText(String.valueOf(count));
        // Called before addView: the badge has no parent or params yet, so BadgeView builds
        // FrameLayout params, and addView uses them.
        badgeView.setBadgePosition(TAB_BADGE_POSITION);
        badgeView.show();
        itemView.addView(badgeView);
    }

    /**
     * Lets the user pick any openable file; the result goes to the fragment's onActivityResult
     * with FILE_CHOOSER_REQUEST_CODE.
     */
    @SuppressWarnings("deprecation")
    public static void showFileChooser(@NonNull Fragment fragment) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type; CATEGORY_OPENABLE limits results to content that openInputStream can
        // read, which FileUtils.getPath needs.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        fragment.startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST_CODE);
    }

    /**
     * The current local time as "yyyyMMdd_HHmmss", for example "20240131_235959".
     */
    @NonNull
    public static String getCurrentTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
