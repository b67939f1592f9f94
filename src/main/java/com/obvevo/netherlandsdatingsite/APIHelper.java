/*
 * Wraps the app's HTTP calls to two backends, whose endpoints come from the MELON_API_* and
 * SIMPLE_API_* constants, using Ion's asynchronous requests. Sign-in is a two-step chain:
 * loginUser or melonCreateUser gets a melon token and saves it with the username in the default
 * shared preferences, then simpleGetToken trades that token for a simple token, saves it and opens
 * MainActivity. Every other method sends one request and, in its callback, parses the JSON and
 * writes the results straight into the views, lists and adapters the caller passed in, so all UI
 * state stays with the caller. A null body counts as a network failure and a JSONException as a
 * bad response; each ends in a toast or in a blocking dialog from showAlert.
 */
package com.obvevo.netherlandsdatingsite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no state of its own; everything a call produces goes into shared
 * preferences or into objects the caller supplies. Callbacks reach back into those objects after
 * the request finishes, so the caller's views must still be usable when the response arrives.
 */
public class APIHelper {
    /**
     * First step of sign-in: posts the credentials as form body parameters. The caller is expected
     * to have shown progressBarCenter already. Every failure path here hides it, but on success it
     * is left visible so that simpleGetToken can hide it at the end of the chain.
     */
    public static void loginUser(final Context c, final ProgressBar progressBarCenter, final String username, final String password) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        Ion.with(c)
                .load(SimpleConstants.MELON_API_GET_USER_TOKEN)
                .setBodyParameter("username", username)
                .setBodyParameter("password", password)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Only the body is checked. A null result, whatever the exception, is
                        // reported as a network or other error, and the exception object is never
                        // inspected.
                        if (result == null) {
                            showAlert(c, "Login Error", "Network or other error.");
                            progressBarCenter.setVisibility(View.GONE);
                        } else {
                            Log.d("getusertoken", "response received");
                            try {
                                JSONObject jo = new JSONObject(result);
                                // Any "error" key, whatever its value, is shown as a credentials
                                // problem.
                                if (jo.has("error")) {
                                    progressBarCenter.setVisibility(View.GONE);
                                    Toast.makeText(c, "Error, check your username or password.", Toast.LENGTH_SHORT).show();
                                } else {
                                    // getString throws if "token" is missing, so a reply with
                                    // neither "error" nor "token" ends up in the catch block below
                                    // and shows the generic "Error." toast.
                                    String token = jo.getString("token");
                                    // Both keys are written with commit before the second step
                                    // starts, so the melon token and username are saved even if
                                    // the simple-token exchange then fails.
                                    sharedPreferences.edit().putString("melon_token", token).commit();
                                    sharedPreferences.edit().putString("username", username).commit();
                                    // Hands off to the second step with the same progress bar,
                                    // which is still visible.
                                    simpleGetToken(c, progressBarCenter, token);
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                progressBarCenter.setVisibility(View.GONE);
                                Toast.makeText(c, "Error.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Second step of sign-in, shared by loginUser and melonCreateUser: posts the melon token and
     * expects a "token" back, saved as "simple_token". Only the success path leaves this screen,
     * by hiding the progress bar and starting MainActivity. Every failure hides the bar and stays
     * put, with the saved melon token and username left in place.
     */
    public static void simpleGetToken(final Context c, final ProgressBar progressBarCenter, String melon_token) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_MELON_SIGNIN)
                .setBodyParameter("melon_token", melon_token)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (result == null) {
                            showAlert(c, "Login Error", "Network or other error.");
                            progressBarCenter.setVisibility(View.GONE);
                        } else {
                            Log.d("simplegettoken", "response received");
                            try {
                                JSONObject jo = new JSONObject(result);
                                if (jo.has("error")) {
                                    progressBarCenter.setVisibility(View.GONE);
                                    Toast.makeText(c, "Error, check your username or password?", Toast.LENGTH_SHORT).show();
                                } else {
                                    String token = jo.getString("token");
                                    sharedPreferences.edit().putString("simple_token", token).commit();
                                    progressBarCenter.setVisibility(View.GONE);
                                    Intent intent = new Intent(c, MainActivity.class);
                                    // NEW_TASK lets startActivity work even when c is not an
                                    // Activity. CLEAR_TOP removes any activities above an existing
                                    // MainActivity in the task, so signing in lands on a single
                                    // main screen.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    c.startActivity(intent);
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                progressBarCenter.setVisibility(View.GONE);
                                Toast.makeText(c, "Error.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Sign-up: posts the username, password, email and a fixed shuffle_available value. Unlike
     * login, success here is judged by a "token" being present, and then the flow continues
     * exactly as after a login.
     */
    public static void melonCreateUser(final Context c, final ProgressBar progressBarCenter, final String username, String password, final String email) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        Ion.with(c)
                .load(SimpleConstants.MELON_API_CREATE_USER)
                .setBodyParameter("username", username)
                .setBodyParameter("password", password)
                .setBodyParameter("email", email)
                .setBodyParameter("shuffle_available", "2")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (result == null) {
                            showAlert(c, "Account Creation", "Connection or other problems(#3)");
                            progressBarCenter.setVisibility(View.GONE);
                        } else {
                            try {
                                JSONObject jo = new JSONObject(result);
                                // The checks run in the opposite order from loginUser. A reply
                                // holding both "token" and "error" counts as success here.
                                if (jo.has("token")) {
                                    String token = jo.getString("token");
                                    Toast.makeText(c, "Signup Complete!", Toast.LENGTH_SHORT).show();
                                    sharedPreferences.edit().putString("melon_token", token).commit();
                                    sharedPreferences.edit().putString("username", username).commit();
                                    simpleGetToken(c, progressBarCenter, token);
                                } else {
                                    progressBarCenter.setVisibility(View.GONE);
                                    // Only the username_not_available error gets a message. Any
                                    // other error, or a reply with neither key, just hides the
                                    // progress bar with no feedback.
                                    if (jo.has("error")) {
                                        if (jo.getString("error").equals("username_not_available")) {
                                            showAlert(c, "Username Not Available", "Please choose another username.");
                                        }
                                    }
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                progressBarCenter.setVisibility(View.GONE);
                                Toast.makeText(c, "Error.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Sends a partial profile update. Only keys present in map are added to the request, so a
     * caller can change one field without sending the others. Keys other than the nine checked
     * below are ignored. activity may be null; when given, it is finished after a successful
     * update so the user goes back to the previous screen.
     */
    public static void profileUpdate(final Context c, final ProgressBar progressBarCenter, String simple_token, final HashMap<String, String> map, final Activity activity) {
        // All optional fields are added to this one builder b, and the request is sent only once
        // every check below has run.
        Builders.Any.U b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_PROFILE_UPDATE)
                .setBodyParameter("token", simple_token);

        // The map is checked with containsKey, so a key that is present is sent even when its
        // value is empty. That lets a caller clear a field, such as an empty bio, rather than skip
        // it.
        if (map.containsKey("bio")) {
            b.setBodyParameter("bio", map.get("bio"));
        }

        if (map.containsKey("gender")) {
            b.setBodyParameter("gender", map.get("gender"));
        }

        if (map.containsKey("looking_for_male")) {
            b.setBodyParameter("looking_for_male", map.get("looking_for_male"));
        }

        if (map.containsKey("looking_for_female")) {
            b.setBodyParameter("looking_for_female", map.get("looking_for_female"));
        }

        if (map.containsKey("place")) {
            b.setBodyParameter("place", map.get("place"));
        }

        if (map.containsKey("looking_for_age_start")) {
            b.setBodyParameter("looking_for_age_start", map.get("looking_for_age_start"));
        }

        if (map.containsKey("looking_for_age_end")) {
            b.setBodyParameter("looking_for_age_end", map.get("looking_for_age_end"));
        }

        if (map.containsKey("birth_date")) {
            b.setBodyParameter("birth_date", map.get("birth_date"));
        }

        // gcm_reg_id can travel with a profile update too; updateLastSeen is the other path that
        // sends it to this backend.
        if (map.containsKey("gcm_reg_id")) {
            b.setBodyParameter("gcm_reg_id", map.get("gcm_reg_id"));
        }

        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Logs both the map that was sent and the raw response, whatever the
                        // outcome, before any parsing.
                        Log.d("API UPDATE PROFILE MAP", "->" + map.toString());
                        Log.d("API UPDATE PROFILE RESULT", "->" + result);
                        if (result == null) {
                            showAlert(c, "Profile Update", "Connection or other problems(#3)");
                            progressBarCenter.setVisibility(View.GONE);
                        } else {
                            try {
                                JSONObject jo = new JSONObject(result);
                                // Any "error" key counts as failure, and the activity is not
                                // finished, so the user stays on the edit screen.
                                if (jo.has("error")) {
                                    showAlert(c, "Error.", "Error occurred(#2)");
                                    progressBarCenter.setVisibility(View.GONE);
                                } else {
                                    progressBarCenter.setVisibility(View.GONE);
                                    Toast.makeText(c, "Update Complete!", Toast.LENGTH_SHORT).show();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                            } catch (JSONException e1) {
                                // A reply that is not a JSON object lands here; the bar is hidden
                                // and the screen stays open.
                                showAlert(c, "Error.", "Unpredicted error.");
                                progressBarCenter.setVisibility(View.GONE);
                                e1.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Refreshes the user's last-seen time and, when possible, the push registration id on both
     * backends. Nothing is reported to the user, and the responses are ignored. It can be called
     * without waiting for anything, because all the work runs inside an AsyncTask.
     */
    public static void updateLastSeen(final Context c, final String simple_token, final String melon_token) {
        // GCM registration blocks, so it runs off the main thread
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(c);
                // Stays empty when registration throws, and both isEmpty checks below then leave
                // the id out.
                String gcm_reg_id = "";

                try {
                    // Registers for GCM with three sender ids at once and returns one registration
                    // id that covers all of them. The call blocks on network I/O, which is why it
                    // sits in doInBackground.
                    gcm_reg_id = gcm.register(SimpleConstants.GCM_SENDER_ID_MELON, SimpleConstants.GCM_SENDER_ID_MELON_NEW, SimpleConstants.GCM_SENDER_ID_SIMPLE);
                } catch (IOException e) {
                    Log.d("GCM_ERROR", "error", e);
                    e.printStackTrace();
                }

                Builders.Any.U b = Ion.with(c)
                        .load(SimpleConstants.SIMPLE_API_UPDATE_LAST_SEEN)
                        .setBodyParameter("token", simple_token);

                // The last-seen request goes out even without an id, carrying only the token.
                if (!TextUtils.isEmpty(gcm_reg_id)) {
                    b.setBodyParameter("gcm_reg_id", gcm_reg_id);
                }

                // The empty callback means the response and any error are thrown away.
                b.asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {

                            }
                        });

                // The melon backend is told the new id only when one was obtained. It is tagged
                // with MELON_NAMESPACE and sent with no callback.
                if (!TextUtils.isEmpty(gcm_reg_id)) {
                    Ion.with(c)
                            .load(SimpleConstants.MELON_API_UPDATE_GCM_ID_WITH_NAMESPACE)
                            .setBodyParameter("token", melon_token)
                            .setBodyParameter("namespace", SimpleConstants.MELON_NAMESPACE)
                            .setBodyParameter("gcm_reg_id", gcm_reg_id)
                            .asString()
                    ;
                }
                // The AsyncTask has no result to hand back.
                return null;
            }
        }.execute();
    }

    /**
     * Uploads a profile photo as a multipart request. If no file exists at pic_file_path, the
     * request is still sent with only the token. On success c is cast to Activity and finished, so
     * callers must pass an Activity as c.
     */
    public static void profilePhotoUpdate(final Context c, final TextView textView, final ProgressBar progressBarCenter, String simple_token, String pic_file_path) {
        Builders.Any.M b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_PROFILE_PHOTO_UPDATE)
                .setMultipartParameter("token", simple_token);

        File file = new File(pic_file_path);
        // file.exists guards the multipart attachment, so a missing path never adds a "photo"
        // part.
        if (file.exists()) {
            b.setMultipartFile("photo", file);
        }
        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Both indicators are hidden before any branch, so every outcome,
                        // including a failure, leaves them hidden.
                        progressBarCenter.setVisibility(View.GONE);
                        textView.setVisibility(View.GONE);
                        if (result == null) {
                            showAlert(c, "Profile Photo Update", "Connection or other problems(#3)");
                        } else {
                            try {
                                JSONObject jo = new JSONObject(result);
                                // An "error" reply keeps the activity open so the user can try
                                // again.
                                if (jo.has("error")) {
                                    showAlert(c, "Error.", "Error occurred(#2)");
                                } else {
                                    Toast.makeText(c, "Update Complete!", Toast.LENGTH_SHORT).show();
                                    ((Activity) c).finish();
                                }
                            } catch (JSONException e1) {
                                showAlert(c, "Error.", "Unpredicted error.");
                                e1.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Fills a place Spinner. profilePlaceList is rebuilt so that index 0 is always a "choose
     * place" entry with code "0", followed by the server's places in response order. After
     * profilePlaceAdapter is notified, the entry whose code equals selected_place_code is
     * selected, if there is one. Nothing in the list changes when the request fails.
     */
    public static void getPlaces(final Context c, String simple_token, final Spinner spinner, final ProfilePlaceAdapter profilePlaceAdapter, final List<ProfilePlace> profilePlaceList, final String selected_place_code) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_GET_PLACES);
        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (result == null) {
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                // The JSONArray constructor runs before the clear, so a reply that
                                // is not an array throws here and leaves the old list intact.
                                JSONArray jsonArray = new JSONArray(result);
                                int length = jsonArray.length();

                                // From here on, an element without "Code" or "Name" throws midway
                                // and leaves the list partly rebuilt, holding the placeholder and
                                // the entries before the bad one.
                                profilePlaceList.clear();

                                // first entry is the "choose place" prompt
                                ProfilePlace pp = new ProfilePlace();
                                // The placeholder shifts every server place by one. If the server
                                // returns three places, the list holds four, and the server's
                                // second place sits at index 2.
                                pp.Code =  "0";
                                pp.Name = c.getString(R.string.choose_place);
                                profilePlaceList.add(pp);


                                for (int i = 0; i < length; i++) {
                                    pp = new ProfilePlace();
                                    pp.Code = jsonArray.getJSONObject(i).getString("Code");
                                    pp.Name = jsonArray.getJSONObject(i).getString("Name");
                                    profilePlaceList.add(pp);
                                }
                                // The adapter is notified before setSelection, so the chosen index
                                // already exists in the spinner when it is selected.
                                profilePlaceAdapter.notifyDataSetChanged();

                                if (!TextUtils.isEmpty(selected_place_code)) {
                                    int chosen_index = -1;
                                    // The loop never breaks, so if two entries share a code, the
                                    // last one wins. A selected_place_code of "0" matches the
                                    // placeholder at index 0.
                                    for (int i = 0; i < profilePlaceList.size(); i++) {
                                        if (profilePlaceList.get(i).Code.equals(selected_place_code)) {
                                            chosen_index = i;
                                        }
                                    }

                                    if (chosen_index != -1) {
                                        // The second argument, false, asks the Spinner not to
                                        // animate the change. The selection is skipped when no
                                        // code matches, so the spinner keeps whatever position it
                                        // had.
                                        spinner.setSelection(chosen_index, false);
                                    }
                                }
                            } catch (JSONException e1) {
                                Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                                e1.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Profile search with optional filters from map, only for the seven keys checked below. The
     * same method serves the first page and later pages. A null showMoreButton means a new search
     * that replaces resultProfileList. A non-null one means "show more", which adds the next page
     * after the current results.
     */
    public static void profileSearch(final Context c, final ProgressBar progressBar, HashMap<String, String> map, final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList, final Button showMoreButton) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_SEARCH_PROFILES);


        // a "show more" button means the results are appended after the current ones
        if (showMoreButton != null) {
            // The button is hidden while the request is running, so it cannot be tapped again
            // before the list grows, which would ask for the same offset twice.
            showMoreButton.setVisibility(View.GONE);
            // The offset is simply how many results are already shown. With 20 profiles in the
            // list, "20" is sent and the server's next batch is added after them. A first-page
            // search sends no offset at all.
            b.setBodyParameter("offset", String.valueOf(resultProfileList.size()));
        }

        if (map.containsKey("gender")) {
            b.setBodyParameter("gender", map.get("gender"));
        }

        if (map.containsKey("looking_for_male")) {
            b.setBodyParameter("looking_for_male", map.get("looking_for_male"));
        }

        if (map.containsKey("looking_for_female")) {
            b.setBodyParameter("looking_for_female", map.get("looking_for_female"));
        }

        if (map.containsKey("place")) {
            b.setBodyParameter("place", map.get("place"));
        }

        if (map.containsKey("birth_date_start")) {
            b.setBodyParameter("birth_date_start", map.get("birth_date_start"));
        }


        if (map.containsKey("birth_date_end")) {
            b.setBodyParameter("birth_date_end", map.get("birth_date_end"));
        }

        if (map.containsKey("looking_for_age")) {
            b.setBodyParameter("looking_for_age", map.get("looking_for_age"));
        }

        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Runs before the null check, so the spinner disappears and the button
                        // comes back on every outcome, including failures.
                        progressBar.setVisibility(View.GONE);

                        if (showMoreButton != null) {
                            showMoreButton.setVisibility(View.VISIBLE);
                        }

                        if (result == null) {
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                JSONArray jsonArray = new JSONArray(result);
                                int length = jsonArray.length();

                                // Clearing waits until the response has been parsed as an array,
                                // so a failed new search leaves the previous results on screen.
                                if (showMoreButton == null) {
                                    resultProfileList.clear();
                                }
                                for (int i = 0; i < length; i++) {
                                    ResultProfile r = new ResultProfile();
                                    // optString with a "" default turns missing fields into empty
                                    // strings. An element that is not a JSON object still throws
                                    // from getJSONObject and stops the loop partway.
                                    r.Username = jsonArray.getJSONObject(i).optString("username", "");
                                    r.Bio = jsonArray.getJSONObject(i).optString("bio", "");
                                    r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date", "");
                                    r.Photo = jsonArray.getJSONObject(i).optString("photo", "");
                                    r.Place = jsonArray.getJSONObject(i).optString("place", "");

                                    resultProfileList.add(r);
                                }
                                resultProfileAdapter.notifyDataSetChanged();

                                // The listener is set again on every successful response. It reads
                                // resultProfileList at click time with the clicked position as the
                                // index, so the adapter must show that list in the same order.
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        String username = resultProfileList.get(position).Username;
                                        Intent intent = new Intent(c, ShowProfileActivity.class);
                                        intent.putExtra("username", username);
                                        c.startActivity(intent);
                                    }
                                });
                            } catch (JSONException e1) {
                                Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                                e1.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Same paging as profileSearch but with no filters: a null showMoreButton replaces the list,
     * and a non-null one adds the next batch at an offset equal to the current list size.
     */
    public static void latestProfiles(final Context c, final ProgressBar progressBar, final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList, final Button showMoreButton) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_LATEST_PROFILES);

        if (showMoreButton != null) {
            // For example, after two pages of 10 the list holds 20 entries, so "20" is sent as the
            // offset.
            b.setBodyParameter("offset", String.valueOf(resultProfileList.size()));
            showMoreButton.setVisibility(View.GONE);
        }
        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        progressBar.setVisibility(View.GONE);

                        if (showMoreButton != null) {
                            showMoreButton.setVisibility(View.VISIBLE);
                        }

                        if (result == null) {
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                JSONArray jsonArray = new JSONArray(result);
                                int length = jsonArray.length();

                                // The list is cleared only after a successful parse, so a failed
                                // refresh keeps the old entries.
                                if (showMoreButton == null) {
                                    resultProfileList.clear();
                                }
                                for (int i = 0; i < length; i++) {
                                    ResultProfile r = new ResultProfile();
                                    r.Username = jsonArray.getJSONObject(i).optString("username", "");
                                    r.Bio = jsonArray.getJSONObject(i).optString("bio", "");
                                    r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date", "");
                                    r.Photo = jsonArray.getJSONObject(i).optString("photo", "");
                                    r.Place = jsonArray.getJSONObject(i).optString("place", "");
                                    resultProfileList.add(r);
                                }
                                resultProfileAdapter.notifyDataSetChanged();

                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        String username = resultProfileList.get(position).Username;
                                        Intent intent = new Intent(c, ShowProfileActivity.class);
                                        intent.putExtra("username", username);
                                        c.startActivity(intent);
                                    }
                                });
                            } catch (JSONException e1) {
                                Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                                e1.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Loads the user's favorites, identified by the token. Entries are always added after whatever
     * resultProfileList already holds, since this method never clears it. Calling it twice on the
     * same list therefore shows each favorite twice, unless the caller empties the list first.
     */
    public static void favoriteList(final Context c, String token, final ProgressBar progressBar, final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_FAVORITE_LIST);

        b.setBodyParameter("token", token);
        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The progress bar is hidden first, so it disappears on every outcome.
                        progressBar.setVisibility(View.GONE);


                        if (result == null) {
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                JSONArray jsonArray = new JSONArray(result);
                                int length = jsonArray.length();

                                for (int i = 0; i < length; i++) {
                                    ResultProfile r = new ResultProfile();
                                    r.Username = jsonArray.getJSONObject(i).optString("username", "");
                                    r.Bio = jsonArray.getJSONObject(i).optString("bio", "");
                                    r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date", "");
                                    r.Photo = jsonArray.getJSONObject(i).optString("photo", "");
                                    r.Place = jsonArray.getJSONObject(i).optString("place", "");
                                    resultProfileList.add(r);
                                }
                                resultProfileAdapter.notifyDataSetChanged();

                                // As in the search methods, the clicked position is used as an
                                // index into resultProfileList to find the username for
                                // ShowProfileActivity.
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        String username = resultProfileList.get(position).Username;
                                        Intent intent = new Intent(c, ShowProfileActivity.class);
                                        intent.putExtra("username", username);
                                        c.startActivity(intent);
                                    }
                                });
                            } catch (JSONException e1) {
                                Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                                e1.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Same as favoriteList but for the profiles that have favorited this user. Again the list is
     * only added to, never cleared.
     */
    public static void peopleFavoritedMeList(final Context c, String token, final ProgressBar progressBar, final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_FAVORITED_ME_LIST);

        b.setBodyParameter("token", token);
        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        progressBar.setVisibility(View.GONE);


                        if (result == null) {
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                JSONArray jsonArray = new JSONArray(result);
                                int length = jsonArray.length();

                                for (int i = 0; i < length; i++) {
                                    ResultProfile r = new ResultProfile();
                                    r.Username = jsonArray.getJSONObject(i).optString("username", "");
                                    r.Bio = jsonArray.getJSONObject(i).optString("bio", "");
                                    r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date", "");
                                    r.Photo = jsonArray.getJSONObject(i).optString("photo", "");
                                    r.Place = jsonArray.getJSONObject(i).optString("place", "");
                                    resultProfileList.add(r);
                                }
                                resultProfileAdapter.notifyDataSetChanged();

                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        String username = resultProfileList.get(position).Username;
                                        Intent intent = new Intent(c, ShowProfileActivity.class);
                                        intent.putExtra("username", username);
                                        c.startActivity(intent);
                                    }
                                });
                            } catch (JSONException e1) {
                                Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                                e1.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Adds favorited_username to the user's favorites and swaps the add/remove button pair to
     * match. The add button is made visible again on a network failure or a false success, which
     * lets the caller hide it while the request runs. A reply that is not JSON leaves both buttons
     * as they were.
     */
    public static void addToFavorites(final Context c, String token, String favorited_username, final Button addToFavoritesButton, final Button deleteFromFavoritesButton) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_FAVORITE_ADD);

        b.setBodyParameter("token", token);
        b.setBodyParameter("favorited_username", favorited_username);
        b.asString()
                .setCallback(new FutureCallback<String>() { @Override
                public void onCompleted(Exception e, String result) {
                    if (result == null) {
                        addToFavoritesButton.setVisibility(View.VISIBLE);
                        Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // optBoolean with a false default means a missing or non-boolean
                            // "success" counts as failure.
                            boolean success = new JSONObject(result).optBoolean("success", false);
                            if (success) {
                                addToFavoritesButton.setVisibility(View.GONE);
                                deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                            } else {
                                addToFavoritesButton.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e1) {
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                }
                });
    }

    /**
     * Mirror of addToFavorites: on success the remove button is hidden and the add button shown.
     * On failure the remove button is shown again so the user can retry.
     */
    public static void deleteFromFavorites(final Context c, String token, String favorited_username, final Button addToFavoritesButton, final Button deleteFromFavoritesButton) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_FAVORITE_DELETE);

        b.setBodyParameter("token", token);
        b.setBodyParameter("favorited_username", favorited_username);
        b.asString()
                .setCallback(new FutureCallback<String>() { @Override
                public void onCompleted(Exception e, String result) {
                    if (result == null) {
                        deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                        Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // A missing "success" key counts as false here too, so the buttons are
                            // not swapped.
                            boolean success = new JSONObject(result).optBoolean("success", false);
                            if (success) {
                                addToFavoritesButton.setVisibility(View.VISIBLE);
                                deleteFromFavoritesButton.setVisibility(View.GONE);
                            } else {
                                deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e1) {
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                }
                });
    }

    /**
     * Sets the starting state of the add/remove button pair for one profile. Exactly one of the
     * two is shown after a parsed reply. On a network failure or a parse error neither is changed,
     * so whatever the layout started with stays on screen.
     */
    public static void isFavorited(final Context c, String token, String favorited_username, final Button addToFavoritesButton, final Button deleteFromFavoritesButton) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_IS_FAVORITED);

        b.setBodyParameter("token", token);
        b.setBodyParameter("favorited_username", favorited_username);
        b.asString()
                .setCallback(new FutureCallback<String>() { @Override
                public void onCompleted(Exception e, String result) {
                    if (result == null) {
                        Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // A missing "is_favorited" key reads as false, which shows the add
                            // button.
                            boolean is_favorited = new JSONObject(result).optBoolean("is_favorited", false);
                            if (is_favorited) {
                                addToFavoritesButton.setVisibility(View.GONE);
                                deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                            } else {
                                addToFavoritesButton.setVisibility(View.VISIBLE);
                                deleteFromFavoritesButton.setVisibility(View.GONE);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                });
    }

    /**
     * Posts feedback text and finishes the given SendFeedbackActivity only when the server
     * confirms "success". The Activity itself is taken, rather than a Context, so it can be closed
     * here.
     */
    public static void sendFeedback(final SendFeedbackActivity activity, String token, String text, final ProgressBar progressBar) {
        Builders.Any.B b = Ion.with(activity)
                .load(SimpleConstants.SIMPLE_API_FEEDBACK_ADD);

        b.setBodyParameter("token", token);
        b.setBodyParameter("text", text);
        b.asString()
                .setCallback(new FutureCallback<String>() { @Override
                public void onCompleted(Exception e, String result) {
                    progressBar.setVisibility(View.GONE);
                    if (result == null) {
                        Toast.makeText(activity, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // A false or missing "success" keeps the screen open with its text, so
                            // the user can send again.
                            boolean success = new JSONObject(result).optBoolean("success", false);
                            if (success) {
                                Toast.makeText(activity, "Feedback sent.", Toast.LENGTH_SHORT).show();
                                activity.finish();
                            } else {
                                Toast.makeText(activity, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Toast.makeText(activity, "Error.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                });
    }

    /**
     * Finds profiles whose username matches username_part and adds them to resultProfileList.
     * Unlike the other list loaders, it sets no click listener, and it never clears the list, so
     * the caller must empty it before a new search.
     */
    public static void searchProfileWithUsername(final Context c, String username_part, final List<ResultProfile> resultProfileList, final ResultProfileAdapter resultProfileAdapter, final ProgressBar progressBar) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_SEARCH_PROFILES_WITH_USERNAME);

        b.setBodyParameter("username", username_part);
        b.asString()
                .setCallback(new FutureCallback<String>() { @Override
                public void onCompleted(Exception e, String result) {
                    progressBar.setVisibility(View.GONE);

                    if (result == null) {
                        Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            int length = jsonArray.length();

                            for (int i = 0; i < length; i++) {
                                ResultProfile r = new ResultProfile();
                                r.Username = jsonArray.getJSONObject(i).optString("username", "");
                                r.Bio = jsonArray.getJSONObject(i).optString("bio", "");
                                r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date", "");
                                r.Photo = jsonArray.getJSONObject(i).optString("photo", "");
                                r.Place = jsonArray.getJSONObject(i).optString("place", "");
                                resultProfileList.add(r);
                            }
                            resultProfileAdapter.notifyDataSetChanged();
                        } catch (JSONException e1) {
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                }
                });
    }

    /**
     * Loads the user's notifications into notificationList. Each gets text, click type, click
     * value and creation time, with missing fields set to empty strings. Entries are added after
     * the existing ones and never cleared.
     */
    public static void notificationList(final Context c, String token, final List<Notification> notificationList, final NotificationAdapter notificationAdapter, final ProgressBar progressBar) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_NOTIFICATION_LIST);

        b.setBodyParameter("token", token);
        b.asString()
                .setCallback(new FutureCallback<String>() { @Override
                public void onCompleted(Exception e, String result) {
                    progressBar.setVisibility(View.GONE);

                    if (result == null) {
                        Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            int length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                Notification n = new Notification();
                                n.Text = jsonArray.getJSONObject(i).optString("text", "");
                                n.ClickType = jsonArray.getJSONObject(i).optString("click_type", "");
                                n.ClickValue = jsonArray.getJSONObject(i).optString("click_value", "");
                                n.CreatedAt = jsonArray.getJSONObject(i).optString("created_at", "");
                                notificationList.add(n);
                            }
                            notificationAdapter.notifyDataSetChanged();
                        } catch (JSONException e1) {
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                }
                });
    }

    /**
     * Fills a profile screen for one username. The username text is set at once, before the
     * request, and the rest comes from the response. username is added to the endpoint path as it
     * is, with no encoding here.
     */
    public static void showProfile(final Context c, String username, final ImageView imageView, TextView usernameTextView, final TextView bioTextView, final TextView descriptionTextView) {
        usernameTextView.setText(username);
        Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_GET_PROFILE_INFO + username)
                .asString()
                .setCallback(new FutureCallback<String>() { @Override
                public void onCompleted(Exception e, String result) {

                    if (result == null) {
                        Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            JSONObject jo = new JSONObject(result);

                            String bio = jo.optString("bio", "");
                            // The bio is set as returned, so a missing "bio" clears the text view.
                            bioTextView.setText(bio);

                            String birth_date = jo.optString("birth_date", "");
                            String gender = jo.optString("gender", "");
                            String place = jo.optString("place", "");
                            String photo = jo.optString("photo", "");


                            // The description is built from up to three parts, in the order
                            // gender, age, place. For gender "m", a birth date and a place, it
                            // reads the male string, then the age from Helper.BirthDateToAge, then
                            // the place, joined by ", ".
                            List<String> descList = new ArrayList<>();

                            // Only "m" and "f" give a gender label. Any other value, or none,
                            // drops that part from the description.
                            if (gender.equals("m")) {
                                descList.add(c.getString(R.string.male));
                            }

                            if (gender.equals("f")) {
                                descList.add(c.getString(R.string.female));
                            }

                            // The age is worked out only when a birth date is present, so
                            // BirthDateToAge never gets an empty string from this method.
                            if (!TextUtils.isEmpty(birth_date)) {
                                descList.add(Helper.BirthDateToAge(birth_date));
                            }

                            if (!TextUtils.isEmpty(place)) {
                                descList.add(place);
                            }

                            // If all three parts are missing, the description text becomes empty.
                            descriptionTextView.setText(TextUtils.join(", ", descList));


                            // A second Ion request loads the photo URL into imageView, showing the
                            // launcher icon while the image loads. It runs even when "photo" was
                            // missing.
                            Ion.with(c)
                                    .load(photo)
                                    .withBitmap()
                                    .placeholder(R.drawable.ic_launcher)
                                    .intoImageView(imageView);

                        } catch (JSONException e1) {
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                }
                });
    }

    /**
     * Shows a modal message with one OK button. setCancelable(false) means back or an outside tap
     * does not close it, so only OK does. The empty click listener works because the dialog closes
     * itself when the button is tapped. c must be able to show a window, which in practice means
     * an Activity context.
     */
    private static void showAlert(final Context c, String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
