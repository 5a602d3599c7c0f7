/*
 * Base view for one message bubble in a conversation; subclasses inflate a layout and then call
 * setupViews to bind its children. setSms fills text, time, name and photo, and tints the bubble
 * with the sent or received color from Config. For outgoing messages it reads the owner, so
 * setOwner has to be called before setSms.
 */
package com.calvirix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * ================================
 * Custom view for single conversation message.
 * ================================
 */

public class ConversationMessageView extends LinearLayout {

    protected CircleImageView ivPhoto;
    protected TextView tvMessage;
    protected TextView tvTime;
    protected TextView tvName;
    protected FrameLayout rectangle;

    private Sms sms;
    private Contact owner;

    public ConversationMessageView(Context context) {
        super(context);
    }

    /**
     * Must run after a layout has been inflated into this view, or every field stays null.
     */
    protected void setupViews() {
        ivPhoto = (CircleImageView) findViewById(R.id.view_conversation_message_iv_photo);
        tvMessage = (TextView) findViewById(R.id.view_conversation_message_tv_message);
        tvTime = (TextView) findViewById(R.id.view_conversation_message_tv_time);
        rectangle = (FrameLayout) findViewById(R.id.view_conversation_message_rectangle);
        tvName = (TextView) findViewById(R.id.view_conversation_message_tv_name);
    }

    public Contact getOwner() {
        return owner;
    }

    public void setOwner(Contact owner) {
        this.owner = owner;
    }

    public Sms getSms() {
        return sms;
    }

    public void setSms(Sms sms) {
        this.sms = sms;

        tvMessage.setText(sms.getText());

        // The time is reset to gray on every call so a reused view does not keep red from an
        // earlier failed message.
        tvTime.setTextColor(Color.GRAY);
        if (sms.isSending()) {
            tvTime.setText(getResources().getString(R.string.sending) + "...");
        } else {
            tvTime.setText(MyDateUtils.formatMessageDateTime(getContext(), sms.getTime()));
        }
        // Any nonzero error code turns the time red.
        if (sms.getError() != 0) {
            tvTime.setTextColor(Color.RED);
        }

        int color;
        if (sms.isIncoming()) {
            color = Config.getReceivedColor(getContext());
            tvName.setText(sms.getDisplayName());
            sms.getContact().displayPhoto(ivPhoto);
        } else {
            color = Config.getSentColor(getContext());
            tvName.setText(owner.getName());
            owner.displayPhoto(ivPhoto);
        }
        // Both backgrounds must be GradientDrawable shapes for these casts to succeed; the same
        // color also tints the name and the photo border.
        GradientDrawable gradientDrawable = (GradientDrawable)tvMessage.getBackground();
        gradientDrawable.setColor(color);
        GradientDrawable gradientDrawable2 = (GradientDrawable)rectangle.getBackground();
        gradientDrawable2.setColor(color);
        tvName.setTextColor(color);
        ivPhoto.setBorderColor(color);
        ivPhoto.setBorderColor2(getContext().getResources().getColor(R.color.conversation_list_background));
    }
}
