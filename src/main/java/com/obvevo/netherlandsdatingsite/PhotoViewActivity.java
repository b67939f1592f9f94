/*
 * Shows the "image_url" extra full screen in an ImageView built in code. Ion loads it and shows
 * the launcher icon until it arrives.
 */
package com.obvevo.netherlandsdatingsite;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

public class PhotoViewActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView imageView = new ImageView(this);
        setContentView(imageView);

        Ion.with(imageView)
                .placeholder(R.drawable.ic_launcher)
                .load(getIntent().getStringExtra("image_url"));
    }
}
