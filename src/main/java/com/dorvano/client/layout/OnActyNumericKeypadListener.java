package com.dorvano.client.layout;

import android.view.View;

/**
 * This interface defines the callbacks that the numeric keypad invokes on its parent activity,
 * when particular interactions occur.
 * Thus, an activity that includes the keypad must implement this interface in order to receive event callbacks.
 */
public interface OnActyNumericKeypadListener {

    /**
     * Both callbacks receive the clicked view, so implementers can tell the keys apart by it.
     */
    public void onClickKeyboard(final View view);
    public void onClickNumberComplete(final View view);

}
