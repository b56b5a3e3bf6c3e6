/*
 * Carries the data for an error dialog: the Throwable to show and up to three optional buttons in
 * negative, neutral and positive slots. It also has the operations and timeout from DialogContent.
 */
package com.dorvano.client.layout.dialogs.contents;

import com.dorvano.client.layout.dialogs.Dialogs;

public class DialogErrorContent extends DialogContent {

    public interface Builder {
        DialogErrorContent build();
    }

    private Dialogs.Button _negativeButton;
    private Dialogs.Button _neutralButton;
    private Dialogs.Button _positiveButton;

    private Throwable _error;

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

    public Throwable getError() {
        return _error;
    }

    public void setError(Throwable error) {
        _error = error;
    }

    /**
     * The error is required here but can be replaced later through setError. The implicit super()
     * still runs DialogContent's constructor, and all three buttons start null.
     */
    public DialogErrorContent(Throwable error) {
        _error = error;
    }

}
