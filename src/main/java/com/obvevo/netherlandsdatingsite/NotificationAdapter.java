/*
 * Shows Notification objects in the platform's two-line list row, with the text on top and the
 * creation time below.
 */
package com.obvevo.netherlandsdatingsite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class NotificationAdapter extends ArrayAdapter<Notification> {

    public NotificationAdapter(Context context, List<Notification> notificationList) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, notificationList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or reuses the row and fills text1 from toString, which is then
        // overwritten with Text. text2 gets CreatedAt.
        View view = super.getView(position, convertView, parent);
        Notification n = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(n.Text);
        ((TextView) view.findViewById(android.R.id.text2)).setText(n.CreatedAt);
        return view;
    }
}
