/*
 * Shows one Contact as a row with name, number, type label and photo, inflated from a layout into
 * this view.
 */
package com.calvirix;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * ================================
 * Custom view for a single contact.
 * ================================
 */

public class ContactView extends LinearLayout {

    private TextView tvName;
    private TextView tvNumber;
    private TextView tvType;
    private ImageView ivPhoto;

    private Contact contact;

    public ContactView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's children here, so the findViewById
        // calls below can find them.
        inflater.inflate(R.layout.view_contact, this);

        tvName = (TextView) findViewById(R.id.view_contact_tv_name);
        tvNumber = (TextView) findViewById(R.id.view_contact_tv_number);
        tvType = (TextView) findViewById(R.id.view_contact_tv_type);
        ivPhoto = (ImageView) findViewById(R.id.view_contact_photo);

    }

    public Contact getContact() {
        return contact;
    }

    /**
     * Needs a non-null contact; the type label is localized through the view's context and the
     * photo goes through Contact.displayPhoto.
     */
    public void setContact(Contact c) {
        contact = c;
        tvName.setText(contact.getName());
        tvNumber.setText(contact.getNumber());
        tvType.setText(c.getTypeAsString(getContext()));
        c.displayPhoto(ivPhoto);
    }

}
