/*
 * Entry screen that sends users without a stored simple_token to LoginActivity and closes itself.
 * For signed-in users it starts WSService, reports last seen with both tokens, and acts as the
 * click listener for every tab button. A click swaps the matching fragment into the container.
 * Latest is shown on first creation only.
 */
package com.obvevo.netherlandsdatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Every id here must exist in activity_main, because each one gets a listener with no null
     * check.
     */
    private static final int[] TAB_BUTTONS = {R.id.buttonLatest, R.id.buttonSearch, R.id.buttonFavorites,
            R.id.buttonFavoritedMe, R.id.buttonNotifications, R.id.buttonProfile, R.id.buttonSettings};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String simple_token = sharedPreferences.getString("simple_token", "");

        // The default is an empty string, so a missing token and an empty token both lead to
        // login.
        if (TextUtils.isEmpty(simple_token)) {
            startActivity(new Intent(this, LoginActivity.class));
            // finish removes this screen so Back from login does not return to an empty main
            // screen. The return skips the layout and the service start.
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        startService(new Intent(this, WSService.class));
        // melon_token is an empty string if it was never stored.
        APIHelper.updateLastSeen(this, simple_token, sharedPreferences.getString("melon_token", ""));

        for (int id : TAB_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }

        // After recreation the fragment manager restores the current tab itself. Replacing it here
        // would reset the user to Latest.
        if (savedInstanceState == null) {
            onClick(findViewById(R.id.buttonLatest));
        }
    }

    @Override
    public void onClick(View v) {
        Fragment fragment;
        switch (v.getId()) {
            case R.id.buttonSearch:
                fragment = new SearchFragment();
                break;
            case R.id.buttonFavorites:
                fragment = ProfileListFragment.newInstance(ProfileListFragment.FAVORITES);
                break;
            case R.id.buttonFavoritedMe:
                fragment = ProfileListFragment.newInstance(ProfileListFragment.FAVORITED_ME);
                break;
            case R.id.buttonNotifications:
                fragment = ProfileListFragment.newInstance(ProfileListFragment.NOTIFICATIONS);
                break;
            case R.id.buttonProfile:
                fragment = new ShowProfileFragment();
                break;
            case R.id.buttonSettings:
                fragment = new SettingsFragment();
                break;
            // Latest, and any id not listed above, open the latest profiles list.
            default:
                fragment = ProfileListFragment.newInstance(ProfileListFragment.LATEST);
        }
        // replace removes the previous tab's fragment. Nothing goes onto the back stack, so Back
        // leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
