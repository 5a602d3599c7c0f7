/*
 * Received-message variant of the conversation bubble: inflates the received layout into itself,
 * then calls setupViews so the base class can bind its child views from that layout.
 */
package com.calvirix;

import android.content.Context;
import android.view.LayoutInflater;

/*
 * ================================
 * Custom view for single conversation message.
 * ================================
 */

public class ConversationMessageReceivedView extends ConversationMessageView {

    public ConversationMessageReceivedView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_conversation_message_received, this);

        setupViews();
    }

}
