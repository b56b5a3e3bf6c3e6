/*
 * Describes a form dialog: a title, a message, a list of field configurators and three optional
 * buttons, plus the inherited operations and timeout. Unlike the alert content, its button slots
 * hold Dialogs.FormButton rather than Dialogs.Button. The field list is stored without a copy, so
 * the caller and this content share the same list object.
 */
package com.dorvano.client.layout.dialogs.contents;

import com.dorvano.client.layout.dialogs.Dialogs;

import java.util.List;

public class DialogFormContent extends DialogContent {

    public interface Builder {
        DialogFormContent build();
    }

    private Dialogs.FormButton _negativeButton;
    private Dialogs.FormButton _neutralButton;
    private Dialogs.FormButton _positiveButton;

    /**
     * Set by the constructor or by setFields exactly as passed, so later changes to the caller's
     * list show up here.
     */
    private List<Dialogs.FormFieldConfigurator> _fields;
    private String _message;
    private String _title;

    public Dialogs.FormButton getNegativeButton() {
        return _negativeButton;
    }

    public void setNegativeButton(Dialogs.FormButton negativeButton) {
        _negativeButton = negativeButton;
    }

    public Dialogs.FormButton getNeutralButton() {
        return _neutralButton;
    }

    public void setNeutralButton(Dialogs.FormButton neutralButton) {
        _neutralButton = neutralButton;
    }

    public Dialogs.FormButton getPositiveButton() {
        return _positiveButton;
    }

    public void setPositiveButton(Dialogs.FormButton positiveButton) {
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

    public List<Dialogs.FormFieldConfigurator> getFields() {
        return _fields;
    }

    public void setFields(List<Dialogs.FormFieldConfigurator> fields) {
        _fields = fields;
    }

    /**
     * Title, message and buttons start null and must be filled in through their setters.
     */
    public DialogFormContent(List<Dialogs.FormFieldConfigurator> fields) {
        _fields = fields;
    }

}
