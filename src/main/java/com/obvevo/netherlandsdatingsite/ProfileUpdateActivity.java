/*
 * Edits the signed-in user's profile. The place spinner is filled by APIHelper.getPlaces into
 * profilePlaceList. Save builds one map from the shared form choices through Helper.formMap and
 * adds each non-empty text field under its server key, then sends the map with
 * APIHelper.profileUpdate. The photo button opens the system picker. onActivityResult copies the
 * chosen image to profile.jpg in the app's data directory, shows the upload indicators and hands
 * that file to APIHelper.profilePhotoUpdate. The simple_token is read once in onCreate and used
 * for all three calls.
 */
package com.obvevo.netherlandsdatingsite;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileUpdateActivity extends ActionBarActivity {

    private static final int PICK_PHOTO = 1;
    /**
     * TEXT_IDS and TEXT_KEYS are parallel arrays and must match in length and order, so
     * editTextBio is sent as bio and editTextBirthDate as birth_date.
     */
    private static final int[] TEXT_IDS = {R.id.editTextBio, R.id.editTextAgeStart, R.id.editTextAgeEnd, R.id.editTextBirthDate};
    private static final String[] TEXT_KEYS = {"bio", "looking_for_age_start", "looking_for_age_end", "birth_date"};

    /**
     * Shared by the spinner adapter, getPlaces and formMap, so spinner positions index directly
     * into it.
     */
    final List<ProfilePlace> profilePlaceList = new ArrayList<>();
    ProgressBar progressBar;
    TextView uploadingTextView;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_update);

        token = PreferenceManager.getDefaultSharedPreferences(this).getString("simple_token", "");

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        uploadingTextView = (TextView) findViewById(R.id.textViewUploading);
        Spinner placeSpinner = (Spinner) findViewById(R.id.spinnerPlace);

        ProfilePlaceAdapter profilePlaceAdapter = new ProfilePlaceAdapter(this, profilePlaceList);
        placeSpinner.setAdapter(profilePlaceAdapter);
        APIHelper.getPlaces(this, token, placeSpinner, profilePlaceAdapter, profilePlaceList, "");

        ((AnalyticsApplication) getApplication()).sendAnalytics("/profile_update");

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole window serves as the form, so each id that formMap and text look up
                // must be unique in this layout.
                View form = getWindow().getDecorView();
                HashMap<String, String> map = Helper.formMap(form, profilePlaceList);
                for (int i = 0; i < TEXT_IDS.length; i++) {
                    String text = Helper.text(form, TEXT_IDS[i]);
                    // Empty fields are left out of the map rather than sent as empty values.
                    if (!TextUtils.isEmpty(text)) {
                        map.put(TEXT_KEYS[i], text);
                    }
                }
                progressBar.setVisibility(View.VISIBLE);
                APIHelper.profileUpdate(ProfileUpdateActivity.this, progressBar, token, map, ProfileUpdateActivity.this);
            }
        });

        findViewById(R.id.buttonPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PHOTO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker, and a result without data.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null) {
            return;
        }

        // the picked image is kept as profile.jpg, which log out deletes
        String pic_file = getApplicationInfo().dataDir + "/profile.jpg";
        // Both streams close automatically. A missing source surfaces as an IOException and is
        // caught below.
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(pic_file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // On a copy error nothing is uploaded.
            Toast.makeText(this, "Error.", Toast.LENGTH_SHORT).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        uploadingTextView.setVisibility(View.VISIBLE);
        APIHelper.profilePhotoUpdate(this, uploadingTextView, progressBar, token, pic_file);
    }
}
