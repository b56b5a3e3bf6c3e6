/*
 * Check-box list of chat channel experts; selection, binding and the optional right icon come from
 * the base adapter. The two constructors differ only in whether that icon and its click handler
 * are supplied.
 */
package com.dorvano.client.layout.fragments.expert.adapters;

import android.content.Context;
import android.view.View;

import com.dorvano.data.ChatChannelExpert;

import java.util.List;

public class ExpertsAdapter extends CheckBoxAdapter<ChatChannelExpert> {

    public ExpertsAdapter(Context context, List<ChatChannelExpert> items, onSelectionChangedListener onSelectionChangedListener, Integer rightIconRes, View.OnClickListener rightClickListener) {
        super(context, items, onSelectionChangedListener, rightIconRes, rightClickListener);
    }

    public ExpertsAdapter(Context context, List<ChatChannelExpert> items, onSelectionChangedListener onSelectionChangedListener) {
        super(context, items, onSelectionChangedListener);
    }

    /**
     * Text shown beside each check box.
     */
    @Override
    String objectToString(ChatChannelExpert object) {
        return object.getDisplayName();
    }

}
