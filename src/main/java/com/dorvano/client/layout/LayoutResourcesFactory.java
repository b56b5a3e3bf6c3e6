/*
 * Supplies the colors and drawables that screens use to paint themselves, choosing at each call
 * between the app's built-in resources and the skin values stored in persistence. A single shared
 * instance holds one flag saying whether a skin is applied; every skin-aware getter checks that
 * flag and then reads the persisted custom layout attributes, falling back to resource colors and
 * drawables when either is missing. The flag is set from persisted state at construction and then
 * kept in step by an AppSkin observer, which calls the setter when the skin's company code changes
 * and forwards theme changes. Registered observers of this class learn of both events, and the
 * Helper class wraps the color getters so that failures come back as null instead of exceptions.
 */
package com.dorvano.client.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.dorvano.client.R;
import com.dorvano.client.application.AppFlavor;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.application.AppSkin;
import com.dorvano.client.persistence.PersistenceManagerHelper;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.Colors;
import com.dorvano.utilities.Smartglasses;
import com.jackfelle.jfkit.utilities.Lazy;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Utilities;

/**
 * Each color getter reads live state (the skin flag, expert mode, persisted attributes) at call
 * time, so callers that cache a returned color or drawable must fetch again after an observer
 * callback to pick up a new skin.
 */
public class LayoutResourcesFactory {

    // Instance

    private static final Lazy<LayoutResourcesFactory> SHARED_INSTANCE =
            Lazy.newSynchronizedInstance(LayoutResourcesFactory::new);

    /**
     * Returns the single instance held by the Lazy holder; the constructor is private, so this is
     * the only way to obtain one, and the first call is the one that registers the AppSkin
     * observer.
     */
    @NonNull
    public static LayoutResourcesFactory getSharedInstance() {

        return LayoutResourcesFactory.SHARED_INSTANCE.get();

    }

    // State

    private boolean isAppSkinApplied;

    /**
     * Read by nearly every getter below to choose between skin values and built-in resources; it
     * reports the flag only, so a true value does not promise that custom layout attributes are
     * actually stored.
     */
    public boolean isAppSkinApplied() {

        return this.isAppSkinApplied;

    }

    /**
     * Updates the skin flag and tells observers only on a real change; calling it twice with the
     * same value sends one notification.
     */
    public void setAppSkinApplied(boolean appSkinApplied) {

        // A clone-app build forces the flag to true, so in that flavor a request to clear the skin
        // is turned into a no-op by the equality check below.
        if (AppFlavor.get().isCloneApp()) {

            appSkinApplied = true;

        }

        // Skips duplicate values so observers are not told about a change that did not happen.
        if (this.isAppSkinApplied == appSkinApplied) {

            return;

        }

        this.isAppSkinApplied = appSkinApplied;

        // The lambda needs an effectively final variable, and the parameter is reassigned above,
        // so its final value is copied here first.
        boolean theAppSkinApplied = appSkinApplied;

        ObserversController.NotificationBlock<Observer> notificationBlock = (final Observer observer) -> {

            observer.onAppSkinAppliedChanged(this, theAppSkinApplied);

        };

        // Notification runs after the field is written, so an observer that calls back into the
        // getters already sees the new state.
        this.getObservers().notifyObservers(notificationBlock);

    }

    // Observers

    private final ObserversController<Observer> observers;

    /**
     * Only accessor used by the add, remove and notify methods below; the controller is created
     * once in the constructor and never replaced.
     */
    private ObserversController<Observer> getObservers() {

        return this.observers;

    }

    // Construction

    private LayoutResourcesFactory() {

        // Construction registers the instance with AppSkin, so it happens once per shared instance
        // through getSharedInstance.
        super();

        // Created before the AppSkin observer is added, so a callback that arrives later always
        // finds a controller to notify.
        this.observers = new ObserversController<>();

        // Sets the field directly rather than through the setter, so no observer is notified of
        // the starting value; a stored skin company code or a clone-app build makes it start as
        // true.
        this.isAppSkinApplied = AppFlavor.get().isCloneApp() || (Persistence.getAppSkinCompanyCode() != null);

        // The screens follow the skin that AppSkin installs or removes.
        AppSkin.addObserver(new AppSkin.BaseObserver<LayoutResourcesFactory>(this) {
            // Runs when AppSkin reports a new company code: a non-null code means a skin is
            // installed, null means it was removed, and the setter handles duplicates and the
            // clone-app override.
            @Override
            public void onAppSkinCompanyCodeChanged(String companyCode, String previousCompanyCode) {
                this.execute(factory -> factory.setAppSkinApplied(companyCode != null));
            }

            // Theme changes do not alter the flag; they are passed on as a general skin-changed
            // notice, which is dropped when no skin is applied.
            @Override
            public void onAppSkinThemeChanged(AppSkin.Theme theme, AppSkin.Theme previousTheme) {
                this.execute(LayoutResourcesFactory::notifyObserversAppSkinChanged);
            }
        });

    }

    // Public interface (Other)

    @ColorInt
    public int getBackgroundColor(@NonNull Context context)
            throws NullPointerException, Resources.NotFoundException {

        // Uses the persisted background color only when a skin is applied and attributes are
        // stored; otherwise reads the background color resource, which may throw if the resource
        // cannot be resolved.
        if (this.isAppSkinApplied()) {

            PersistenceManagerHelper.CustomLayoutAttributes customLayoutAttributes =
                    PersistenceManagerHelper.getCustomLayoutAttributes();

            if (customLayoutAttributes != null) {

                return customLayoutAttributes.backgroundColor;

            }

        }

        return this.getResourcesColor(context, R.color.background);

    }

    /**
     * Same skin-then-resource order as getBackgroundColor, using the stored button background
     * color.
     */
    @ColorInt
    public int getButtonBackgroundColor(@NonNull Context context)
            throws NullPointerException, Resources.NotFoundException {

        if (this.isAppSkinApplied()) {

            PersistenceManagerHelper.CustomLayoutAttributes customLayoutAttributes =
                    PersistenceManagerHelper.getCustomLayoutAttributes();

            if (customLayoutAttributes != null) {

                return customLayoutAttributes.buttonBackgroundColor;

            }

        }

        return this.getResourcesColor(context, R.color.button_background);

    }

    /**
     * Same skin-then-resource order; used below to tint the down-arrow icon so it matches button
     * text.
     */
    @ColorInt
    public int getButtonTextColor(@NonNull Context context)
            throws NullPointerException, Resources.NotFoundException {

        if (this.isAppSkinApplied()) {

            PersistenceManagerHelper.CustomLayoutAttributes customLayoutAttributes =
                    PersistenceManagerHelper.getCustomLayoutAttributes();

            if (customLayoutAttributes != null) {

                return customLayoutAttributes.buttonTextColor;

            }

        }

        return this.getResourcesColor(context, R.color.button_text);

    }

    /**
     * Under a skin the checkbox tint takes the stored button background color, since the
     * attributes carry no separate checkbox field; otherwise the checkbox tint resource is used.
     */
    @ColorInt
    public int getCheckboxTintColor(@NonNull Context context)
            throws NullPointerException, Resources.NotFoundException {

        if (this.isAppSkinApplied()) {

            PersistenceManagerHelper.CustomLayoutAttributes customLayoutAttributes =
                    PersistenceManagerHelper.getCustomLayoutAttributes();

            if (customLayoutAttributes != null) {

                return customLayoutAttributes.buttonBackgroundColor;

            }

        }

        return this.getResourcesColor(context, R.color.checkbox_tint);

    }

    /**
     * Gives a highlight color that contrasts with the current background: white on a dark
     * background, black on a light one; returns null and logs if the background color itself
     * cannot be read.
     */
    public Integer getCustomerQueueSelectionFocusedBackgroundColor(@NonNull Context context) {

        // 1. Get background color

        int backgroundColor;
        try {

            backgroundColor = this.getBackgroundColor(context);

        } catch (NullPointerException | Resources.NotFoundException exception) {

            Logger.logError(this, "Failed to get background color.", exception);

            return null;

        }

        // 2. Get focused background color

        boolean isBackgroundColorDark = Colors.isDarkColor(backgroundColor);

        // Example: a skin background judged dark by Colors.isDarkColor selects the white resource,
        // so the focused row shows light on dark.
        int focusedBackgroundColorResourceId = isBackgroundColorDark ? R.color.white : R.color.black;

        return this.getResourcesColor(context, focusedBackgroundColorResourceId);

    }

    /**
     * Gives a faint divider color that contrasts with the background, or null if the background
     * color cannot be read.
     */
    public Integer getCustomerQueueSelectionSeparatorColor(@NonNull Context context) {

        // 1. Get background color

        int backgroundColor;
        try {

            backgroundColor = this.getBackgroundColor(context);

        } catch (NullPointerException | Resources.NotFoundException exception) {

            Logger.logError(this, "Failed to get background color.", exception);

            return null;

        }

        // 2. Get separator color

        boolean isBackgroundColorDark = Colors.isDarkColor(backgroundColor);

        // Both strings are ARGB with the same low alpha byte, so the divider is a mostly
        // transparent white on dark backgrounds and a mostly transparent black on light ones.
        String separatorHexColor = isBackgroundColorDark ? "#1AFFFFFF" : "#1A000000";

        Integer separatorColor = Colors.getColorFromHexString(separatorHexColor);

        // 3. Return separator color

        return separatorColor;

    }

    /**
     * Shorthand for the non-operator variant; expert mode can still select the operator color.
     */
    @ColorInt
    public int getStatusBarBackgroundColor(@NonNull Context context)
            throws NullPointerException, Resources.NotFoundException {

        return this.getStatusBarBackgroundColor(context, false);

    }

    /**
     * Resolution order: operator color first, then skin attributes, then the default resource.
     */
    @ColorInt
    public int getStatusBarBackgroundColor(@NonNull Context context, boolean useOperatorColor)
            throws NullPointerException, Resources.NotFoundException {

        // The operator color wins whether the caller asks for it or expert mode is active, so in
        // expert mode skin colors are ignored here.
        if (useOperatorColor || Persistence.isExpertModeActive()) {

            return this.getResourcesColor(context, R.color.status_bar_background_operator);

        }

        if (this.isAppSkinApplied()) {

            PersistenceManagerHelper.CustomLayoutAttributes customLayoutAttributes =
                    PersistenceManagerHelper.getCustomLayoutAttributes();

            if (customLayoutAttributes != null) {

                return customLayoutAttributes.statusBarBackgroundColor;

            }

        }

        return this.getResourcesColor(context, R.color.status_bar_background);

    }

    /**
     * Same skin-then-resource order; also used to tint the guest avatar and the disclosure icon.
     */
    @ColorInt
    public int getTextColor(@NonNull Context context)
            throws NullPointerException, Resources.NotFoundException {

        if (this.isAppSkinApplied()) {

            PersistenceManagerHelper.CustomLayoutAttributes customLayoutAttributes =
                    PersistenceManagerHelper.getCustomLayoutAttributes();

            if (customLayoutAttributes != null) {

                return customLayoutAttributes.textColor;

            }

        }

        return this.getResourcesColor(context, R.color.text);

    }

    /**
     * Same skin-then-resource order; also used to tint the share icon.
     */
    @ColorInt
    public int getTitleTextColor(@NonNull Context context)
            throws NullPointerException, Resources.NotFoundException {

        if (this.isAppSkinApplied()) {

            PersistenceManagerHelper.CustomLayoutAttributes customLayoutAttributes =
                    PersistenceManagerHelper.getCustomLayoutAttributes();

            if (customLayoutAttributes != null) {

                return customLayoutAttributes.titleTextColor;

            }

        }

        return this.getResourcesColor(context, R.color.title_text);

    }

    /**
     * Shorthand for the non-operator variant, which still honors expert mode.
     */
    @ColorInt
    public int getTopBarBackgroundColor(@NonNull Context context)
            throws NullPointerException, Resources.NotFoundException {

        return this.getTopBarBackgroundColor(context, false);

    }

    /**
     * Same three-step order as the status bar color: operator, skin attributes, default resource.
     */
    @ColorInt
    public int getTopBarBackgroundColor(@NonNull Context context, boolean useOperatorColor)
            throws NullPointerException, Resources.NotFoundException {

        // Operator requests and expert mode both take the operator top bar color before any skin
        // lookup.
        if (useOperatorColor || Persistence.isExpertModeActive()) {

            return this.getResourcesColor(context, R.color.top_bar_background_operator);

        }

        if (this.isAppSkinApplied()) {

            PersistenceManagerHelper.CustomLayoutAttributes customLayoutAttributes =
                    PersistenceManagerHelper.getCustomLayoutAttributes();

            if (customLayoutAttributes != null) {

                return customLayoutAttributes.topBarBackgroundColor;

            }

        }

        return this.getResourcesColor(context, R.color.top_bar_background);

    }

    @ColorInt
    public int getTopBarTintColor(@NonNull Context context)
            throws NullPointerException, Resources.NotFoundException {

        return this.getTopBarTintColor(context, false);

    }

    /**
     * Gives the color for top bar icons: white for operator or expert mode, a contrast color under
     * a skin, and black otherwise.
     */
    @ColorInt
    public int getTopBarTintColor(@NonNull Context context, boolean useOperatorColor)
            throws NullPointerException, Resources.NotFoundException {

        // The operator top bar is fixed to white here, with no check of its background.
        if (useOperatorColor || Persistence.isExpertModeActive()) {

            return this.getResourcesColor(context, R.color.white);

        }

        // Under a skin the tint is derived from the top bar background rather than stored, so it
        // stays readable whatever color the skin sets.
        if (this.isAppSkinApplied()) {

            // Passing false is consistent with the check above: when this line runs, both the
            // operator flag and expert mode are already known to be off.
            int topBarBackgroundColor = this.getTopBarBackgroundColor(context, false);

            boolean isTopBarBackgroundColorDark = Colors.isDarkColor(topBarBackgroundColor);

            // Example: a stored top bar color judged dark gives a white tint; a light one gives
            // black.
            int topbarTintColorResourceId = isTopBarBackgroundColorDark ? R.color.white : R.color.black;

            return this.getResourcesColor(context, topbarTintColorResourceId);

        }

        // Without a skin the tint is black.
        return this.getResourcesColor(context, R.color.black);

    }

    /**
     * Shorthand for the non-operator variant of the safe getter.
     */
    public Integer tryGetStatusBarBackgroundColor(@NonNull Context context) {

        return this.tryGetStatusBarBackgroundColor(context, false);

    }

    /**
     * Wraps the throwing getter, logging any exception and returning null, for callers that can
     * skip setting a color.
     */
    public Integer tryGetStatusBarBackgroundColor(@NonNull Context context, boolean useOperatorColor) {

        try {

            return this.getStatusBarBackgroundColor(context, useOperatorColor);

        } catch (Exception exception) {

            Logger.logError(this, "Failed to get status bar background color.", exception);

        }

        return null;

    }

    public Integer tryGetTopBarBackgroundColor(@NonNull Context context) {

        return this.tryGetTopBarBackgroundColor(context, false);

    }

    /**
     * Same catch-log-null wrapper around the top bar background getter.
     */
    public Integer tryGetTopBarBackgroundColor(@NonNull Context context, boolean useOperatorColor) {

        try {

            return this.getTopBarBackgroundColor(context, useOperatorColor);

        } catch (Exception exception) {

            Logger.logError(this, "Failed to get top bar background color.", exception);

        }

        return null;

    }

    public Integer tryGetTopBarTintColor(@NonNull Context context) {

        return this.tryGetTopBarTintColor(context, false);

    }

    /**
     * Same catch-log-null wrapper around the top bar tint getter, which may itself read the top
     * bar background.
     */
    public Integer tryGetTopBarTintColor(@NonNull Context context, boolean useOperatorColor) {

        try {

            return this.getTopBarTintColor(context, useOperatorColor);

        } catch (Exception exception) {

            Logger.logError(this, "Failed to get top bar tint color.", exception);

        }

        return null;

    }

    // Public interface (Drawables)

    public Drawable getAssistanceFeedbackBad(@NonNull Context context) {

        // The three feedback icons come straight from fixed resources and take no skin colors.
        int drawableResourceId = R.drawable.assistance_feedback_red;

        return AppResources.getDrawable(context, drawableResourceId);

    }

    public Drawable getAssistanceFeedbackGood(@NonNull Context context) {

        int drawableResourceId = R.drawable.assistance_feedback_green;

        return AppResources.getDrawable(context, drawableResourceId);

    }

    public Drawable getAssistanceFeedbackNeutral(@NonNull Context context) {

        int drawableResourceId = R.drawable.assistance_feedback_yellow;

        return AppResources.getDrawable(context, drawableResourceId);

    }

    /**
     * Chooses between two fixed silhouette variants by the skin flag; neither is tinted.
     */
    public Drawable getAvatarForCustomerHomeScreenWithoutButtons(@NonNull Context context) {

        int drawableResourceId;
        if (this.isAppSkinApplied()) {

            drawableResourceId = R.drawable.home_silhouette_white;

        } else {

            drawableResourceId = R.drawable.home_silhouette_yellow;

        }

        return AppResources.getDrawable(context, drawableResourceId);

    }

    /**
     * Without a skin the stock avatar is returned as is; under a skin a neutral variant is tinted
     * with the text color.
     */
    public Drawable getAvatarOfGuestForCustomerHomeScreen(@NonNull Context context) {

        if (!this.isAppSkinApplied()) {

            int drawableResourceId = R.drawable.account_guest_yellow;

            return AppResources.getDrawable(context, drawableResourceId);

        }

        int drawableResourceId = R.drawable.account_guest_white;

        // This drawable is recolored below, so it is mutated before any change.
        Drawable avatarDrawable = AppResources.getDrawable(context, drawableResourceId, true);

        if (avatarDrawable != null) {

            // mutate gives the drawable its own state, so the color filter does not leak into
            // other drawables loaded from the same resource.
            avatarDrawable.mutate();

            int textColor = this.getTextColor(context);

            // SRC_IN keeps the icon's shape and alpha and replaces its color with the text color.
            avatarDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        }

        return avatarDrawable;

    }

    /**
     * Chooses between two fixed member avatar variants by the skin flag, with no tint.
     */
    public Drawable getAvatarOfMemberForCustomerHomeScreen(@NonNull Context context) {

        int drawableResourceId;
        if (this.isAppSkinApplied()) {

            drawableResourceId = R.drawable.account_user_white;

        } else {

            drawableResourceId = R.drawable.account_user_yellow;

        }

        return AppResources.getDrawable(context, drawableResourceId);

    }

    /**
     * Under a skin, uses the persisted background logo bitmap; when there is none, or no
     * Resources, it falls through to the built-in logo.
     */
    public Drawable getBackgroundLogoDark(@NonNull Context context) {

        if (this.isAppSkinApplied()) {

            Resources resources = context.getResources();

            if (resources != null) {

                // Wrapping the stored bitmap in a new BitmapDrawable on each call means every
                // caller gets its own drawable instance.
                Bitmap backgroundLogoImage = Persistence.getAppSkinThemeBackgroundLogoImage();

                if (backgroundLogoImage != null) {

                    return new BitmapDrawable(resources, backgroundLogoImage);

                }

            }

        }

        int drawableResourceId = R.drawable.layout_logo_yellow;

        return AppResources.getDrawable(context, drawableResourceId);

    }

    /**
     * Same lookup as getBackgroundLogoDark; both return the same persisted bitmap under a skin and
     * differ only in the built-in fallback.
     */
    public Drawable getBackgroundLogoLight(@NonNull Context context) {

        if (this.isAppSkinApplied()) {

            Resources resources = context.getResources();

            if (resources != null) {

                Bitmap backgroundLogoImage = Persistence.getAppSkinThemeBackgroundLogoImage();

                if (backgroundLogoImage != null) {

                    return new BitmapDrawable(resources, backgroundLogoImage);

                }

            }

        }

        int drawableResourceId = R.drawable.layout_logo_dark;

        return AppResources.getDrawable(context, drawableResourceId);

    }

    /**
     * The arrow is tinted with the button text color whether or not a skin is applied.
     */
    public Drawable getButtonArrowDownIcon(@NonNull Context context) {

        int drawableResourceId = R.drawable.down_arrow;

        Drawable drawable = AppResources.getDrawable(context, drawableResourceId, true);

        if (drawable != null) {

            // Mutated so the tint applies to this instance only.
            drawable.mutate();

            int buttonTextColor = this.getButtonTextColor(context);

            drawable.setColorFilter(buttonTextColor, PorterDuff.Mode.SRC_IN);

        }

        return drawable;

    }

    /**
     * Default button background built from the customer rounded-button resources, including
     * focused variants.
     */
    public Drawable getButtonBackground(@NonNull Context context) {

        int disabledDrawableResourceId = R.drawable.customer_rounded_button_disabled;
        int enabledDrawableResourceId = R.drawable.customer_rounded_button_enabled;
        int disabledFocusedDrawableResourceId = R.drawable.customer_rounded_button_disabled_focused;
        int enabledFocusedDrawableResourceId = R.drawable.customer_rounded_button_enabled_focused;

        return this.getButtonBackground(
                context,
                disabledDrawableResourceId,
                enabledDrawableResourceId,
                disabledFocusedDrawableResourceId,
                enabledFocusedDrawableResourceId);

    }

    /**
     * Tries the skin-colored state list first and falls back to a plain resource when no skin is
     * applied or the skin path returns null.
     */
    public Drawable getButtonBackground(
            @NonNull Context context,
            int disabledDrawableResourceId,
            int enabledDrawableResourceId,
            int disabledFocusedDrawableResourceId,
            int enabledFocusedDrawableResourceId) {

        Drawable buttonBackgroundDrawable;
        // Without a skin the skin path is not attempted at all.
        if (this.isAppSkinApplied()) {

            buttonBackgroundDrawable = this.getButtonBackgroundForAppSkin(
                    context,
                    disabledDrawableResourceId,
                    enabledDrawableResourceId,
                    disabledFocusedDrawableResourceId,
                    enabledFocusedDrawableResourceId);

        } else {

            buttonBackgroundDrawable = null;

        }

        // Reached when the skin path failed (no stored attributes or a missing base drawable) or
        // no skin is applied.
        if (buttonBackgroundDrawable == null) {

            // The fallback depends only on focusable mode; the four resource ids passed in are not
            // used on this path.
            int drawableResourceId = Smartglasses.IS_FOCUSABLE_MODE_ACTIVE ? R.drawable.customer_focusable_rounded_button : R.drawable.customer_rounded_button;

            buttonBackgroundDrawable = AppResources.getDrawable(context, drawableResourceId, true);

        }

        return buttonBackgroundDrawable;

    }

    /**
     * Builds a StateListDrawable from the given resources recolored with the stored button color,
     * or returns null when attributes or either base drawable are missing.
     */
    private Drawable getButtonBackgroundForAppSkin(
            @NonNull Context context,
            int disabledDrawableResourceId,
            int enabledDrawableResourceId,
            int disabledFocusedDrawableResourceId,
            int enabledFocusedDrawableResourceId) {

        PersistenceManagerHelper.CustomLayoutAttributes customLayoutAttributes =
                PersistenceManagerHelper.getCustomLayoutAttributes();

        // Without stored attributes there is no color to apply, so null lets the caller use its
        // plain fallback.
        if (customLayoutAttributes == null) {

            return null;

        }

        // Both base drawables are required; a missing one returns null before any recoloring
        // happens.
        Drawable disabledDrawable = AppResources.getDrawable(context, disabledDrawableResourceId, true);

        if (disabledDrawable == null) {

            return null;

        }

        Drawable enabledDrawable = AppResources.getDrawable(context, enabledDrawableResourceId, true);

        if (enabledDrawable == null) {

            return null;

        }

        // The enabled states use this color as stored.
        int buttonBackgroundColor = customLayoutAttributes.buttonBackgroundColor;

        // Alpha of 0x80 is 128 of 255, about half opacity, used to dim the disabled states.
        int subdueFactor = 0x80;

        // Shifts have higher precedence than & and |, so this keeps the color's RGB and replaces
        // its alpha: for 0xFF3366CC it gives 0x803366CC.
        int buttonBackgroundSubdueColor = subdueFactor << 24 | buttonBackgroundColor & 0x00FFFFFF;

        // Disabled

        disabledDrawable.mutate();

        // Disabled buttons get the half-alpha version of the button color.
        setDrawableBackgroundColor(disabledDrawable, buttonBackgroundSubdueColor);

        // Enabled

        enabledDrawable.mutate();

        setDrawableBackgroundColor(enabledDrawable, buttonBackgroundColor);

        // Disabled, focused
        Drawable disabledFocusedDrawable = null;

        // Enabled, focused
        Drawable enabledFocusedDrawable = null;

        // Focused variants are built only in focusable mode.
        if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {

            // A resource id of 0 means the caller has no focused variant, as the session-code
            // button does, so loading is skipped.
            if (disabledFocusedDrawableResourceId != 0) {

                disabledFocusedDrawable = AppResources.getDrawable(context, disabledFocusedDrawableResourceId, true);

            }

            if (disabledFocusedDrawable != null) {

                //noinspection ConstantConditions
                disabledFocusedDrawable.mutate();

                setDrawableBackgroundColor(disabledFocusedDrawable, buttonBackgroundSubdueColor);

            }

            if (enabledFocusedDrawableResourceId != 0) {

                enabledFocusedDrawable = AppResources.getDrawable(context, enabledFocusedDrawableResourceId, true);

            }

            if (enabledFocusedDrawable != null) {

                //noinspection ConstantConditions
                enabledFocusedDrawable.mutate();

                setDrawableBackgroundColor(enabledFocusedDrawable, buttonBackgroundColor);

            }

        }

        // Button background

        StateListDrawable stateListDrawable = new StateListDrawable();

        // A state list uses the first entry whose states match, so the more specific
        // enabled-and-focused entry must come before plain enabled.
        if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE && (enabledFocusedDrawable != null)) {

            stateListDrawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, enabledFocusedDrawable);

        }

        // Matches any enabled button not already matched by the focused entry above.
        stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, enabledDrawable);

        // Any button reaching this entry is not enabled, since enabled ones matched above, so
        // focused alone here means disabled and focused.
        if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE && (disabledFocusedDrawable != null)) {

            stateListDrawable.addState(new int[] { android.R.attr.state_focused }, disabledFocusedDrawable);

        }

        // The wildcard matches every remaining state, which after the entries above is the
        // disabled, unfocused button; it must be added last.
        stateListDrawable.addState(StateSet.WILD_CARD, disabledDrawable);

        return stateListDrawable;

    }

    /**
     * Uses the session-code button resources and the shared skin logic.
     */
    public Drawable getButtonBackgroundForCustomerHomeSessionCodeScreen(@NonNull Context context) {

        int disabledDrawableResourceId = R.drawable.button_disabled_customer_home_session_code;
        int enabledDrawableResourceId = R.drawable.button_enabled_customer_home_session_code;
        // Zero ids mean no focused variants, so only the enabled and disabled entries are built.
        int disabledFocusedDrawableResourceId = 0;
        int enabledFocusedDrawableResourceId = 0;

        return this.getButtonBackground(
                context,
                disabledDrawableResourceId,
                enabledDrawableResourceId,
                disabledFocusedDrawableResourceId,
                enabledFocusedDrawableResourceId);

    }

    /**
     * Without a skin the stock icon is returned; under a skin a neutral icon is tinted with the
     * text color.
     */
    public Drawable getDisclosureIconForCustomerHomeScreen(@NonNull Context context) {

        if (!this.isAppSkinApplied()) {

            int drawableResourceId = R.drawable.general_disclosure_yellow;

            return AppResources.getDrawable(context, drawableResourceId);

        }

        int drawableResourceId = R.drawable.general_disclosure_white;

        Drawable drawable = AppResources.getDrawable(context, drawableResourceId,true);

        if (drawable != null) {

            drawable.mutate();

            int textColor = this.getTextColor(context);

            drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        }

        return drawable;

    }

    /**
     * Returns the info icon untouched without a skin; under a skin tints it to contrast with the
     * background.
     */
    public Drawable getInfoIconForCustomerAssistanceQueueSelectionScreen(@NonNull Context context) {

        if (!this.isAppSkinApplied()) {

            int drawableResourceId = R.drawable.general_info;

            return AppResources.getDrawable(context, drawableResourceId);

        }

        int drawableResourceId = R.drawable.general_info;

        Drawable drawable = AppResources.getDrawable(context, drawableResourceId,true);

        if (drawable != null) {

            drawable.mutate();

            // Background color

            int backgroundColor = this.getBackgroundColor(context);

            // A dark background gives a white icon, a light one gives black, so the icon stays
            // visible against any skin background.
            boolean isBackgroundColorDark = Colors.isDarkColor(backgroundColor);

            int tintColorResourceId = isBackgroundColorDark ? R.color.white : R.color.black;

            int tintColor = this.getResourcesColor(context, tintColorResourceId);

            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        }

        return drawable;

    }

    public Drawable getLogo(@NonNull Context context) {

        return this.getLogo(context, false);

    }

    /**
     * Resolution order: operator logo, then the persisted skin logo bitmap, then the built-in
     * logo.
     */
    public Drawable getLogo(@NonNull Context context, boolean useOperatorDrawable) {

        // Operator requests and expert mode both take the operator logo before any skin lookup.
        if (useOperatorDrawable || Persistence.isExpertModeActive()) {

            int drawableResourceId = R.drawable.layout_acty_operator;

            return AppResources.getDrawable(context, drawableResourceId);

        }

        // With a skin applied but no stored logo bitmap, the built-in logo below is used.
        if (this.isAppSkinApplied()) {

            Resources resources = context.getResources();

            if (resources != null) {

                Bitmap logo = Persistence.getAppSkinThemeLogoImage();

                if (logo != null) {

                    return new BitmapDrawable(resources, logo);

                }

            }

        }

        int drawableResourceId = R.drawable.layout_acty;

        return AppResources.getDrawable(context, drawableResourceId);

    }

    /**
     * Tinted through the non-operator top bar tint, which still switches to white in expert mode.
     */
    public Drawable getNavigationAddIcon(@NonNull Context context) {

        int drawableResourceId = R.drawable.layout_navigation_add;

        Drawable drawable = AppResources.getDrawable(context, drawableResourceId, true);

        if (drawable != null) {

            drawable.mutate();

            int topBarTintColor = this.getTopBarTintColor(context);

            drawable.setColorFilter(topBarTintColor, PorterDuff.Mode.SRC_IN);

        }

        return drawable;

    }

    public Drawable getNavigationBackIcon(@NonNull Context context) {

        return this.getNavigationBackIcon(context, false);

    }

    /**
     * The operator flag is passed through to the tint, so an operator top bar gets a white back
     * icon.
     */
    public Drawable getNavigationBackIcon(@NonNull Context context, boolean useOperatorColor) {

        int drawableResourceId = R.drawable.layout_navigation_back;

        Drawable drawable = AppResources.getDrawable(context, drawableResourceId, true);

        if (drawable != null) {

            drawable.mutate();

            int topBarTintColor = this.getTopBarTintColor(context, useOperatorColor);

            drawable.setColorFilter(topBarTintColor, PorterDuff.Mode.SRC_IN);

        }

        return drawable;

    }

    public Drawable getNavigationCloseIcon(@NonNull Context context) {

        return this.getNavigationCloseIcon(context, false);

    }

    /**
     * Same tinting path as the back icon, through the top bar tint.
     */
    public Drawable getNavigationCloseIcon(@NonNull Context context, boolean useOperatorColor) {

        int drawableResourceId = R.drawable.layout_navigation_close;

        Drawable drawable = AppResources.getDrawable(context, drawableResourceId, true);

        if (drawable != null) {

            drawable.mutate();

            int topBarTintColor = this.getTopBarTintColor(context, useOperatorColor);

            drawable.setColorFilter(topBarTintColor, PorterDuff.Mode.SRC_IN);

        }

        return drawable;

    }

    public Drawable getNavigationMenuIcon(@NonNull Context context) {

        return this.getNavigationMenuIcon(context, false);

    }

    /**
     * Starts from the operator menu icon when requested or in expert mode, falls back to the
     * customer icon, then tints whichever loaded.
     */
    public Drawable getNavigationMenuIcon(@NonNull Context context, boolean useOperatorColor) {

        Drawable drawable = null;

        if (useOperatorColor || Persistence.isExpertModeActive()) {

            int drawableResourceId = R.drawable.layout_navigation_menu_operator;

            drawable = AppResources.getDrawable(context, drawableResourceId, true);

        }

        // Also covers a failed load of the operator icon, so an operator screen still gets the
        // customer icon rather than null.
        if (drawable == null) {

            int drawableResourceId = R.drawable.layout_navigation_menu_customer;

            drawable = AppResources.getDrawable(context, drawableResourceId, true);

        }

        if (drawable != null) {

            drawable.mutate();

            // The tint follows the same operator flag as the icon choice, so the two stay in step.
            int navigationBarTintColor =this.getTopBarTintColor(context, useOperatorColor);

            drawable.setColorFilter(navigationBarTintColor, PorterDuff.Mode.SRC_IN);

        }

        return drawable;

    }

    /**
     * Returns null only when the base container drawable fails to load; under a skin it is
     * refilled and outlined, and any missing input returns the drawable unchanged.
     */
    public Drawable getQRCodeBoxBackground(@NonNull Context context) {

        int drawableResourceId = R.drawable.customer_qrcode_container;

        Drawable drawable = AppResources.getDrawable(context, drawableResourceId, true);

        if (drawable == null) {

            return null;

        }

        // Without a skin the container is returned as loaded.
        if (this.isAppSkinApplied()) {

            Resources resources = context.getResources();

            if (resources == null) {

                return drawable;

            }

            // The fill comes from a fixed color resource rather than the skin, so only the border
            // shows the skin color.
            Integer backgroundColor = AppResources.getColor(context, R.color.ActyWhite);

            if (backgroundColor == null) {

                return drawable;

            }

            PersistenceManagerHelper.CustomLayoutAttributes customLayoutAttributes =
                    PersistenceManagerHelper.getCustomLayoutAttributes();

            // Without stored attributes there is no border color, so the drawable is returned
            // unchanged.
            if (customLayoutAttributes == null) {

                return drawable;

            }

            // Mutated only after all inputs are known, so the early returns above hand back an
            // unchanged drawable.
            drawable.mutate();

            // Background color

            setDrawableBackgroundColor(drawable, backgroundColor);

            // Border size

            float borderSizeValue = 2;
            // Converts 2 dp to pixels with the device density: at density 3.0 this is 2 × 3.0 =
            // 6.0, rounded to 6 px.
            int borderSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderSizeValue, resources.getDisplayMetrics()));

            // Border color

            int borderColor = customLayoutAttributes.buttonBackgroundColor;

            // Border setting

            setDrawableStroke(drawable, borderSize, borderColor);

        }

        return drawable;

    }

    /**
     * Picks a left, right or middle segment shape; under a skin builds an unchecked and a checked
     * state, otherwise returns the plain segment resource.
     */
    public Drawable getSegmentedButtonBackground(@NonNull Context context, boolean isLeft, boolean isRight) {

        if (this.isAppSkinApplied()) {

            PersistenceManagerHelper.CustomLayoutAttributes customLayoutAttributes =
                    PersistenceManagerHelper.getCustomLayoutAttributes();

            // Without stored attributes the plain segment resource below is used.
            if (customLayoutAttributes != null) {

                StateListDrawable stateListDrawable = new StateListDrawable();

                // Normal

                int normalDrawableResourceId = isLeft ? R.drawable.customer_segmented_button_left_normal : (isRight ? R.drawable.customer_segmented_button_right_normal : R.drawable.customer_segmented_button_middle_normal);

                // The unchecked segment is used as loaded; only the checked one is recolored.
                Drawable normalDrawable = AppResources.getDrawable(context, normalDrawableResourceId);

                if (normalDrawable != null) {

                    // The minus sign marks the state as required to be absent, so this entry
                    // matches unchecked segments.
                    stateListDrawable.addState(new int[] { - android.R.attr.state_checked }, normalDrawable);

                    // Checked

                    int checkedDrawableResourceId = isLeft ? R.drawable.customer_segmented_button_left_checked : (isRight ? R.drawable.customer_segmented_button_right_checked : R.drawable.customer_segmented_button_middle_checked);

                    // The checked drawable is mutated and filled with the button color, so it
                    // shares the skin's button look.
                    Drawable checkedDrawable = AppResources.getDrawable(context, checkedDrawableResourceId, true);

                    if (checkedDrawable != null) {

                        checkedDrawable.mutate();

                        setDrawableBackgroundColor(checkedDrawable, customLayoutAttributes.buttonBackgroundColor);

                        stateListDrawable.addState(new int[] { android.R.attr.state_checked }, checkedDrawable);

                        // Segmented button background

                        return stateListDrawable;

                    }

                }

            }

        }

        // isLeft is checked first, so passing both flags gives the left shape; passing neither
        // gives the middle one. This line also catches any failed load in the skin path, which
        // discards the partly built state list.
        int drawableResourceId = isLeft ? R.drawable.customer_segmented_button_left : (isRight ? R.drawable.customer_segmented_button_right : R.drawable.customer_segmented_button_middle);

        Drawable drawable = AppResources.getDrawable(context, drawableResourceId, true);

        return drawable;

    }

    /**
     * Without a skin a default share icon is used; under a skin a separate icon is tinted with the
     * title text color.
     */
    public Drawable getShareIconForCustomerHomeScreen(@NonNull Context context) {

        if (!this.isAppSkinApplied()) {

            int drawableResourceId = R.drawable.share_default;

            return AppResources.getDrawable(context, drawableResourceId);

        }

        int drawableResourceId = R.drawable.share_skin;

        Drawable drawable = AppResources.getDrawable(context, drawableResourceId,true);

        if (drawable != null) {

            drawable.mutate();

            // Tinted with the title color rather than the body text color used by the other
            // home-screen icons.
            int titleTextColor = this.getTitleTextColor(context);

            drawable.setColorFilter(titleTextColor, PorterDuff.Mode.SRC_IN);

        }

        return drawable;

    }

    // Public interface (Observers)

    public interface Observer {

        // Business

        void onAppSkinAppliedChanged(@NonNull LayoutResourcesFactory layoutResourcesFactory, boolean appSkinApplied);

        /**
         * Sent by notifyObserversAppSkinChanged when a skin theme changes while a skin is applied;
         * onAppSkinAppliedChanged comes only from setAppSkinApplied on a real change.
         */
        void onAppSkinChanged(@NonNull LayoutResourcesFactory layoutResourcesFactory);

    }

    /**
     * Observers are held by the shared controller and are called on later flag or theme changes.
     */
    public void addObserver(@NonNull Observer observer) {

        this.getObservers().addObserver(observer);

    }

    /**
     * Public so other code can also ask observers to refresh; it is also triggered by AppSkin
     * theme changes.
     */
    public void notifyObserversAppSkinChanged() {

        // With no skin applied, theme changes do not affect what the getters return, so observers
        // are not told.
        if (!this.isAppSkinApplied()) {

            return;

        }

        ObserversController.NotificationBlock<Observer> notificationBlock = (final Observer observer) -> {

            observer.onAppSkinChanged(this);

        };

        this.getObservers().notifyObservers(notificationBlock);

    }

    /**
     * Removes an observer registered through addObserver.
     */
    public void removeObserver(@NonNull Observer observer) {

        this.getObservers().removeObserver(observer);

    }

    // Internal interface (Other)

    @ColorInt
    private int getResourcesColor(@NonNull Context context, @ColorRes int colorResourceId)
        throws NullPointerException, Resources.NotFoundException {

        // Shared by all the throwing color getters.
        Resources resources = context.getResources();

        // A null theme resolves the plain resource color; an unknown id throws
        // Resources.NotFoundException, which the getters declare.
        return ResourcesCompat.getColor(resources, colorResourceId, null);

    }

    private ColorDrawable getResourcesColorDrawable(@NonNull Context context, @ColorRes int colorResourceId) {

        Integer color = AppResources.getColor(context, colorResourceId);

        if (color == null) {

            return null;

        }

        return new ColorDrawable(color);

    }

    /**
     * Fills a drawable with one color by its concrete type; any other type is logged and left
     * unchanged, so the caller still returns it with its original color.
     */
    private void setDrawableBackgroundColor(@NonNull Drawable drawable, @ColorInt int color) {

        if (drawable instanceof ColorDrawable) {

            ((ColorDrawable) drawable).setColor(color);

        } else if (drawable instanceof GradientDrawable) {

            ((GradientDrawable) drawable).setColor(color);

        } else if (drawable instanceof ShapeDrawable) {

            ((ShapeDrawable) drawable).getPaint().setColor(color);

        } else {

            // Only a warning, since the drawable is still usable, just not recolored.
            Logger.logWarning(this, "Failed to set drawable background color because the class '" + drawable.getClass().getSimpleName() + "' is not supported.");

        }

    }

    /**
     * Only a GradientDrawable can take a stroke here; other types are logged and left without a
     * border.
     */
    private void setDrawableStroke(@NonNull Drawable drawable, int borderSize, @ColorInt int borderColor) {

        if (drawable instanceof GradientDrawable) {

            ((GradientDrawable) drawable).setStroke(borderSize, borderColor);

        } else {

            Logger.logWarning(this, "Failed to set drawable stroke because the class '" + drawable.getClass().getSimpleName() + "' is not supported.");

        }

    }

    // Inner classes

    public abstract static class Helper {

        // Dependencies

        private static Integer getColor(Utilities.Getter<Integer> getter, String message) {

            // Shared body of the static getters: runs the getter and turns a NullPointerException
            // or Resources.NotFoundException into a logged error and a null result; other
            // exceptions still propagate.
            try {

                return getter.get();

            } catch (NullPointerException | Resources.NotFoundException error) {

                // Logged under the factory class, since this static helper has no instance to log
                // with.
                Logger.logError(LayoutResourcesFactory.class, message, error);

            }

            return null;

        }

        // Public interface

        public static Integer getBackgroundColor(@NonNull Context context) {

            // Each color helper reads the shared instance at call time, so it reflects the current
            // skin flag and persisted attributes.
            return Helper.getColor(() -> LayoutResourcesFactory.getSharedInstance().getBackgroundColor(context), "Failed to get background color.");

        }

        public static Integer getButtonTextColor(@NonNull Context context) {

            return Helper.getColor(() -> LayoutResourcesFactory.getSharedInstance().getButtonTextColor(context), "Failed to get button text color.");

        }

        public static Integer getCheckboxTintColor(@NonNull Context context) {

            return Helper.getColor(() -> LayoutResourcesFactory.getSharedInstance().getCheckboxTintColor(context), "Failed to get checkbox tint color.");

        }

        public static Integer getTextColor(@NonNull Context context) {

            return Helper.getColor(() -> LayoutResourcesFactory.getSharedInstance().getTextColor(context), "Failed to get text color.");

        }

        public static Integer getTitleTextColor(@NonNull Context context) {

            return Helper.getColor(() -> LayoutResourcesFactory.getSharedInstance().getTitleTextColor(context), "Failed to get title text color.");

        }

        /**
         * The two drawable helpers delegate directly without the null-on-failure wrapper used by
         * the color helpers.
         */
        public static Drawable getButtonArrowDownIcon(@NonNull Context context) {

            return LayoutResourcesFactory.getSharedInstance().getButtonArrowDownIcon(context);

        }

        public static Drawable getButtonBackground(@NonNull Context context) {

            return LayoutResourcesFactory.getSharedInstance().getButtonBackground(context);

        }

    }

}
