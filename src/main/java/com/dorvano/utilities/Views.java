/*
 * Null-safe wrappers around common Android view setters: every call is skipped when the target
 * view is null, so callers can pass views that may be absent. The Integer overloads let a missing
 * color be passed as null, which either skips the change or, for the background, clears it.
 */
package com.dorvano.utilities;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class Views
{
    public static void requestFocus(final View view)
    {
        if (view != null)
        {
            view.requestFocus();
        }
    }
    
    public static void setChecked(final Checkable checkable, final boolean isChecked)
    {
        if (checkable != null)
        {
            checkable.setChecked(isChecked);
        }
    }
    
    public static void setContentDescription(final View view, final String contentDescription)
    {
        if (view != null)
        {
            view.setContentDescription(contentDescription);
        }
    }
    
    public static void setImageBitmap(final ImageView imageView, final Bitmap bitmap)
    {
        if (imageView != null)
        {
            imageView.setImageBitmap(bitmap);
        }
    }
    
    /**
     * refreshDrawableState runs after the new drawable is set, so the view's drawable state is
     * recomputed with it in place.
     */
    public static void setImageDrawable(final ImageView imageView, final Drawable drawable)
    {
        if (imageView != null)
        {
            imageView.setImageDrawable(drawable);
            imageView.refreshDrawableState();
        }
    }
    
    /**
     * resId is a drawable resource identifier, not a color.
     */
    public static void setImageResource(final ImageView imageView, final int resId)
    {
        if (imageView != null)
        {
            imageView.setImageResource(resId);
        }
    }
    
    /**
     * linkTextColor is a color value, not a resource identifier.
     */
    public static void setLinkTextColor(final TextView textView, final int linkTextColor)
    {
        if (textView != null)
        {
            textView.setLinkTextColor(linkTextColor);
        }
    }
    
    /**
     * A null color leaves the current link color unchanged rather than resetting it.
     */
    public static void setLinkTextColor(final TextView textView, final Integer linkTextColor)
    {
        if (linkTextColor != null)
        {
            Views.setLinkTextColor(textView, linkTextColor.intValue());
        }
    }
    
    public static void setOnViewClickListener(final View view, final View.OnClickListener onClickListener)
    {
        if (view != null)
        {
            view.setOnClickListener(onClickListener);
        }
    }
    
    public static void setOnViewFocusChangeListener(final View view, final View.OnFocusChangeListener onFocusChangeListener)
    {
        if (view != null)
        {
            view.setOnFocusChangeListener(onFocusChangeListener);
        }
    }
    
    public static void setOnViewTouchListener(final View view, final View.OnTouchListener onTouchListener)
    {
        if (view != null)
        {
            view.setOnTouchListener(onTouchListener);
        }
    }
    
    /**
     * resId names a string resource; the String overload below takes the text itself and passes a
     * null String through to the view.
     */
    public static void setText(final TextView textView, final int resId)
    {
        if (textView != null)
        {
            textView.setText(resId);
        }
    }
    
    public static void setText(final TextView textView, final String text)
    {
        if (textView != null)
        {
            textView.setText(text);
        }
    }
    
    public static void setTextColor(final TextView textView, final int textColor)
    {
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
    }
    
    /**
     * A null color skips the call and keeps the current text color.
     */
    public static void setTextColor(final TextView textView, final Integer textColor)
    {
        if (textColor != null)
        {
            Views.setTextColor(textView, textColor.intValue());
        }
    }
    
    /**
     * background is a color value applied with setBackgroundColor, not a drawable resource
     * identifier.
     */
    public static void setViewBackground(final View view, final int background)
    {
        if (view != null)
        {
            view.setBackgroundColor(background);
        }
    }
    
    /**
     * Unlike the color overloads above, a null here clears the background instead of leaving it.
     */
    public static void setViewBackground(final View view, final Integer background)
    {
        if (background == null)
        {
            // The cast selects the Drawable overload; an uncast null would fit both this method's
            // Integer parameter and the Drawable one, which does not compile.
            Views.setViewBackground(view, (Drawable)null);
            return;
        }
        
        Views.setViewBackground(view, background.intValue());
    }
    
    public static void setViewBackground(final View view, final Drawable background)
    {
        if (view != null)
        {
            view.setBackground(background);
            view.refreshDrawableState();
        }
    }
    
    public static void setViewEnabled(final View view, final boolean enabled)
    {
        if (view != null)
        {
            view.setEnabled(enabled);
        }
    }
    
    /**
     * visibility takes View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public static void setViewVisibility(final View view, final int visibility)
    {
        if (view != null)
        {
            view.setVisibility(visibility);
        }
    }
}
