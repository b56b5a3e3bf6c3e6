/*
 * Lists chat channel experts with delete, admin and right-side icons, building on a base adapter
 * that binds the name and icon image and routes icon taps to listeners. After the base binding,
 * each row's icons are enabled, shown or hidden from the admin flags, whether the row belongs to
 * the current operator, and whether the expert has a customer code.
 */
package com.dorvano.client.layout.fragments.expert.adapters;

import android.content.Context;
import android.view.View;

import com.dorvano.data.ChatChannelExpert;
import com.jackfelle.jfkit.data.Strings;

import java.util.List;

public class DeleteExpertAdapter extends DeleteAdapter<ChatChannelExpert> {

    private boolean admin;
    private boolean adminVisible;
    private String currentOperatorEmail;

    public DeleteExpertAdapter(Context context, boolean admin, boolean adminVisible, String currentOperatorEmail, List<ChatChannelExpert> items, OnDeleteListener<ChatChannelExpert> onDeleteListener, OnAdminListener<ChatChannelExpert> onAdminListener, Integer rightIconRes, OnRightListener<ChatChannelExpert> onRightListener) {
        super(context, items, onDeleteListener, onAdminListener, rightIconRes, onRightListener);
        this.admin = admin;
        this.adminVisible = adminVisible;
        this.currentOperatorEmail = currentOperatorEmail;
    }

    @Override
    String objectToString(ChatChannelExpert object) {
        return object.getDisplayName();
    }

    @Override
    public void onBindViewHolder(DeleteAdapter.ViewHolder holder, int position) {

        // The base sets the text and right icon image first; the rules below then override icon
        // state.
        super.onBindViewHolder(holder, position);

        // Get the element
        ChatChannelExpert item = this.items.get(position);

        // Check if it's current operator
        boolean operator = item.getEmail().equals(this.currentOperatorEmail);

        // Enable / disable
        boolean deleteEnabled = this.admin && !operator;
        // Only admins may delete, and never on their own row; INVISIBLE keeps the icon's space so
        // rows stay aligned.
        holder.deleteIcon.setEnabled(deleteEnabled);
        holder.deleteIcon.setVisibility(deleteEnabled ? View.VISIBLE : View.INVISIBLE);

        holder.adminIcon.setEnabled(this.admin && !operator);
        holder.adminIcon.setSelected(item.isAdmin());
        // GONE removes the admin icon's space entirely when admin controls are not shown, whatever
        // its enabled state.
        holder.adminIcon.setVisibility(adminVisible ? View.VISIBLE : View.GONE);

        // The right icon needs a non-empty customer code and a row that is not the operator's.
        boolean rightEnabled = !Strings.isNullOrEmptyString(item.getCustomerCode()) && !operator;
        holder.rightIcon.setEnabled(rightEnabled);
        holder.rightIcon.setVisibility(rightEnabled ? View.VISIBLE : View.INVISIBLE);

    }

}
