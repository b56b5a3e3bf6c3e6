/*
 * Static helpers that set up a BottomNavigationView: one fixes how tab labels and widths behave,
 * the other prepares each tab to hold a BadgeView and clears any badge through
 * Utils.setBadgeCount.
 */
package com.dorvano.client.layout.helpers;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

/**
 * Set-up of the expert's bottom tab bar.
 */
public final class BottomNavigationViewHelper {

    private BottomNavigationViewHelper() {
    }

    /**
     * Every tab keeps its label and width when selected, instead of the shifting animation.
     */
    public static void disableShiftMode(@Nullable BottomNavigationView view) {
        if (view == null) {
            return;
        }

        // LABELED shows every label at all times, and turning off horizontal translation stops the
        // selected tab from widening.
        view.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }

    /**
     * Lets the tabs draw badges over their edges and removes any badge left on them.
     */
    public static void initializeBadges(@Nullable BottomNavigationView view) {
        if (view == null || view.getChildCount() == 0) {
            return;
        }

        // Relies on the menu view being the first child; any other layout makes the method return
        // without changes.
        final View menuView = view.getChildAt(0);
        if (!(menuView instanceof ViewGroup)) {
            return;
        }

        final ViewGroup menuViewGroup = (ViewGroup)menuView;
        // Clipping is turned off at both levels, the menu and each tab, because either one could
        // cut a badge drawn over a tab's edge.
        menuViewGroup.setClipChildren(false);
        menuViewGroup.setClipToPadding(false);

        for (int i = 0; i < menuViewGroup.getChildCount(); i++) {
            final View child = menuViewGroup.getChildAt(i);
            if (child instanceof BottomNavigationItemView) {
                final BottomNavigationItemView itemView = (BottomNavigationItemView)child;
                itemView.setClipChildren(false);
                itemView.setClipToPadding(false);
                Utils.setBadgeCount(itemView.getContext(), itemView, 0);
            }
        }
    }
}
