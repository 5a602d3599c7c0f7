/*
 * Shows one message as a list row: the contact's name or number, the formatted time, a shortened
 * text and the contact photo. setSms fills the child views found in the constructor, bolding
 * unread messages and turning the time red when the message has an error.
 */
package com.calvirix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SmsView extends LinearLayout {
  private Sms sms;
  public Sms getSms() { return sms; }
  public void setSms(Sms value){
    sms = value;
    tvSender.setText(sms.getDisplayName());
    tvTime.setText(MyDateUtils.formatMessageDateTime(getContext(), sms.getTime()));
    if (sms.getError() != 0) {
      tvTime.setTextColor(Color.RED);
    } else {
      tvTime.setTextColor(Color.GRAY);
    }

    String strText = sms.getText();
    // Texts over 50 characters are cut to 47 plus an ellipsis, so at most 50 characters are shown.
    if (strText.length() > 50) strText = strText.substring(0, 47) + "...";
    tvText.setText(strText);

    if (sms.isUnread()) {
      tvSender.setTypeface(null, Typeface.BOLD);
      tvText.setTypeface(null, Typeface.BOLD);
      tvText.setTextColor(Color.BLACK);
      tvTime.setTypeface(null, Typeface.BOLD);
    } else {
      tvSender.setTypeface(null, Typeface.NORMAL);
      tvText.setTypeface(null, Typeface.NORMAL);
      tvText.setTextColor(Color.GRAY);
      tvTime.setTypeface(null, Typeface.NORMAL);
    }

    ivPhoto.setBorderColor(Config.getReceivedColor(getContext()));
    sms.getContact().displayPhoto(ivPhoto);
  }

  private TextView tvSender;
  private TextView tvTime;
  private TextView tvText;
  private CircleImageView ivPhoto;

  public SmsView(Context context) {
    super(context);
    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflates the row layout into this view so the lookups below find its children.
    layoutInflater.inflate(R.layout.view_sms, this);

    tvSender = (TextView)this.findViewById(R.id.view_sms_tv_sender);
    tvTime = (TextView)this.findViewById(R.id.view_sms_tv_time);
    tvText = (TextView)this.findViewById(R.id.view_sms_tv_text);
    ivPhoto = (CircleImageView)this.findViewById(R.id.view_sms_photo);
  }
}
