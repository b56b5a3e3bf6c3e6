/*
 * Builds tag strings of hf_ keys joined by '|' and writes them into a View's content description.
 * The hide methods put a single flag key in front of whatever description the view already has.
 * registerVoiceCommand replaces the description with the string built by prepareVoiceCommand, and
 * unregisterVoiceCommand sets it to null. OverlayOrientation supplies an optional position key
 * that goes just before the command text.
 */
package com.dorvano.client.application;

import android.view.View;

import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.data.Strings;

import java.util.Locale;

public abstract class WearML
{
/*    ==============================    Inner Types    ==============================    */
    
    public enum OverlayOrientation
    {
        /*    ==============================    Values    ==============================    */
        
        BOTTOM("bottom"),
        LEFT("left"),
        RIGHT("right"),
        TOP("top");
        
        /*    ==============================    Public Properties    ==============================    */
        
        public String getString()
        {return _string;}
        
        /*    ==============================    Public Static Methods    ==============================    */
        
        public static OverlayOrientation get(String string)
        {
            // Matching is done against the full stored string, so only values such as
            // "hf_orientation:left" are found; a bare "left", null or empty input returns null.
            if (!Strings.isNullOrEmptyString(string))
                for (final OverlayOrientation orientation : OverlayOrientation.values())
                    if (orientation.getString().equals(string))
                        return orientation;
            return null;
        }
        
        /*    ==============================    Private Fields    ==============================    */
        
        private final String _string;
        
        /*    ==============================    Constructors    ==============================    */
        
        OverlayOrientation(String string)
        {_string = String.format(Locale.US, "hf_orientation:%s", string);}
    }
    
/*    ==============================    Public Static Methods    ==============================    */
    
    public static void hideHelp(View view)
    {
        // An existing description keeps its text after the key, so "Save" becomes
        // "hf_hide_help|Save"; a view with no description gets the key alone, and each repeated
        // call adds the key again.
        final CharSequence description = view.getContentDescription();
        view.setContentDescription(description != null
                ? String.format(
                Locale.getDefault(),
                "%s|%s", KEY_HIDE_HELP, description)
                : KEY_HIDE_HELP);
    }
    
    public static void hideOverlay(View view)
    {
        // Uses the same prefixing as hideHelp, with the hf_no_overlay key.
        final CharSequence description = view.getContentDescription();
        view.setContentDescription(description != null
                ? String.format(
                Locale.getDefault(),
                "%s|%s", KEY_HIDE_OVERLAY, description)
                : KEY_HIDE_OVERLAY);
    }
    
    public static String prepareVoiceCommand(String text)
    {
        return prepareVoiceCommand(text, (OverlayOrientation)null);
    }
    
    public static String prepareVoiceCommand(String text, OverlayOrientation orientation)
    {
        final Locale locale = Locale.getDefault();
        // The four flag keys always come first in a fixed order and the text comes last; for
        // example, "Next" with LEFT gives
        // "hf_use_description|hf_no_number|hf_persists|hf_show_text|hf_orientation:left|Next", and
        // with no orientation that segment is left out.
        return String.format(
                locale,
                "%s|%s|%s|%s|%s",
                KEY_USE_DESCRIPTION,
                KEY_HIDE_OVERLAY_ARROW,
                KEY_PERSISTENT,
                KEY_SHOW_TEXT,
                orientation != null
                        ? String.format(
                        locale,
                        "%s|%s",
                        orientation.getString(), text)
                        : text);
    }
    
    public static void registerVoiceCommand(View view, String text)
    {
        registerVoiceCommand(view, text, null);
    }
    
    public static void registerVoiceCommand(View view, String text, OverlayOrientation orientation)
    {Views.setContentDescription(view, prepareVoiceCommand(text, orientation));}
    
    public static void unregisterVoiceCommand(View view)
    {Views.setContentDescription(view, null);}
    
/*    ==============================    Private Static Properties    ==============================    */
    
    private static final String KEY_HIDE_HELP = "hf_hide_help";
    private static final String KEY_HIDE_OVERLAY = "hf_no_overlay";
    private static final String KEY_HIDE_OVERLAY_ARROW = "hf_no_number";
    private static final String KEY_PERSISTENT = "hf_persists";
    private static final String KEY_SHOW_TEXT = "hf_show_text";
    private static final String KEY_USE_DESCRIPTION = "hf_use_description";
}
