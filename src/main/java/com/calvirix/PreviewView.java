/*
 * Shows an Sms as "sender: " followed by its text, shortened to fit a preview row.
 */
package com.calvirix;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PreviewView extends LinearLayout {

	private Sms sms;
	private TextView tvText;
	private TextView tvSender;
	
	public PreviewView(Context context) {
		super(context);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.view_preview, this);
		tvText = (TextView)findViewById(R.id.view_preview_tv_text);
		tvSender = (TextView)findViewById(R.id.view_preview_tv_sender);
	}

	
	public Sms getSms() {
		return sms;
	}

	
	public void setSms(Sms sms) {
		this.sms = sms;
		tvSender.setText(sms.getDisplayName() + ": "); //$NON-NLS-1$ //$NON-NLS-2$
		String text = sms.getText();
		// A 40-character text shows its first 27 characters plus "...", 30 in all; texts of 30
		// characters or fewer show unchanged.
		if (text.length() > 30) {
			text = text.substring(0, 27) + "...";
		}
		tvText.setText(text);
	}

}
