package com.dorvano.client.layout;

/**
 * This interface defines the callbacks that the login fragments invoke on their parent activity,
 * when particular interactions occur.
 * Thus, an activity that includes these fragments must implement this interface in order to receive event callbacks.
 */
public interface OnActyLoginFragmentsListener {

    /**
     * Called when the operator submits credentials; checking the operator and PIN is left to the
     * implementer.
     */
    public void onLoginOperator(final String operator, final String pin);
    public void onRecoverPassword();
    public void onSendRecoverPassword(String email, boolean isUuid);

}
