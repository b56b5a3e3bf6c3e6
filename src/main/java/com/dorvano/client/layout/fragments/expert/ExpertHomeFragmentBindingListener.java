/*
 * Button click callbacks that the expert home layout invokes through its data binding listener.
 */
package com.dorvano.client.layout.fragments.expert;

import android.view.View;

public interface ExpertHomeFragmentBindingListener {
    void onCopyCustomerSessionCodeButtonClicked(View view);
    void onPresentSessionCodeScreenButtonClicked(View view);
}
