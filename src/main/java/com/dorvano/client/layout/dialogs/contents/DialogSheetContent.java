/*
 * Describes a sheet-style dialog with a title, a cancel button, a destructive button and a list of
 * any other buttons, plus the inherited operations and timeout. Unlike the other content types, it
 * has no message and no negative, neutral or positive slots.
 */
package com.dorvano.client.layout.dialogs.contents;

import com.dorvano.client.layout.dialogs.Dialogs;

import java.util.List;

public class DialogSheetContent extends DialogContent {

    public interface Builder {
        DialogSheetContent build();
    }

    private Dialogs.Button _cancelButton;
    private Dialogs.Button _destructiveButton;

    /**
     * Held by reference as set, with no copy, and null until setOtherButtons is called.
     */
    private List<Dialogs.Button> _otherButtons;
    private String _title;

    public Dialogs.Button getCancelButton() {
        return _cancelButton;
    }

    public void setCancelButton(Dialogs.Button cancelButton) {
        _cancelButton = cancelButton;
    }

    public Dialogs.Button getDestructiveButton() {
        return _destructiveButton;
    }

    public void setDestructiveButton(Dialogs.Button destructiveButton) {
        _destructiveButton = destructiveButton;
    }

    public List<Dialogs.Button> getOtherButtons() {
        return _otherButtons;
    }

    public void setOtherButtons(List<Dialogs.Button> otherButtons) {
        _otherButtons = otherButtons;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

}
