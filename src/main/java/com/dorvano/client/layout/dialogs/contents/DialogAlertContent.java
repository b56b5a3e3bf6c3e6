/*
 * Holds the settings for an alert dialog: a title, a message and up to three buttons in negative,
 * neutral and positive slots, plus the operations and timeout inherited from DialogContent. Each
 * of these is a plain field with a getter and a setter, so any of them stays null until it is set.
 */
package com.dorvano.client.layout.dialogs.contents;

import com.dorvano.client.layout.dialogs.Dialogs;

public class DialogAlertContent extends DialogContent {

    /**
     * Contract for an object that assembles and returns a finished alert content.
     */
    public interface Builder {
        DialogAlertContent build();
    }

    private Dialogs.Button _negativeButton;
    private Dialogs.Button _neutralButton;
    private Dialogs.Button _positiveButton;

    private String _message;
    private String _title;

    public Dialogs.Button getNegativeButton() {
        return _negativeButton;
    }

    public void setNegativeButton(Dialogs.Button negativeButton) {
        _negativeButton = negativeButton;
    }

    public Dialogs.Button getNeutralButton() {
        return _neutralButton;
    }

    public void setNeutralButton(Dialogs.Button neutralButton) {
        _neutralButton = neutralButton;
    }

    public Dialogs.Button getPositiveButton() {
        return _positiveButton;
    }

    public void setPositiveButton(Dialogs.Button positiveButton) {
        _positiveButton = positiveButton;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }
}
