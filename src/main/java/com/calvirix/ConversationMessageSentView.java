/*
 * Sent-message variant of the conversation bubble: inflates the sent layout into itself before
 * calling setupViews, which must come after inflation to find the child views.
 */
package com.calvirix;

import android.content.Context;
import android.view.LayoutInflater;

/*
 * ================================
 * Custom view for single conversation message.
 * ================================
 */

public class ConversationMessageSentView extends ConversationMessageView {

    public ConversationMessageSentView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_conversation_message_sent, this);

        setupViews();
    }

}
