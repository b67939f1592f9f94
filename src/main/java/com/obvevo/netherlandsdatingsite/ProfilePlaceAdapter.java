/*
 * Spinner adapter over a ProfilePlace list. Each row shows toString, which is the place's Name.
 * The list passed in backs the adapter, so filling it and notifying the adapter updates the
 * spinner.
 */
package com.obvevo.netherlandsdatingsite;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class ProfilePlaceAdapter extends ArrayAdapter<ProfilePlace> {

    public ProfilePlaceAdapter(Context context, List<ProfilePlace> profilePlaceList) {
        super(context, android.R.layout.simple_spinner_item, profilePlaceList);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
