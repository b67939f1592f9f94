/*
 * Exercises profile browsing and editing through the main screen's tabs. The tests cover the
 * latest list with paging, search by filters and by part of a name, favorites seen from both
 * users, how another user's profile is shown, and saving one's own profile and photo. Other users
 * are created straight on the servers with otherUser, and signUp provides the app's own user.
 * tab() clicks a tab button and waits until a view of that tab exists, because tab content only
 * appears after the click has been handled.
 */
package com.obvevo.netherlandsdatingsite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfilesTest extends AppTest {

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /**
     * Rows in the profile lists are ResultProfile objects. Using this on a list of other items,
     * such as notifications, throws ClassCastException.
     */
    static String row(ListView listView, int position) {
        return ((ResultProfile) listView.getItemAtPosition(position)).Username;
    }

    static void tab(MainActivity main, int button, int viewInTab) {
        main.findViewById(button).performClick();
        waitFor(() -> main.findViewById(viewInTab) != null);
    }

    @Test
    public void latestProfilesShowMoreAndOpenAProfile() throws Exception {
        MainActivity main = signUp(unique("me"));
        String a = unique("a"), b = unique("b"), c = unique("c");
        otherUser(a);
        otherUser(b);
        otherUser(c);
        // The page size is shrunk on the shared servers so that three new users are enough to need
        // a second page. The finally block sets it back to 20 for the other tests even when an
        // assertion fails.
        servers.pageSize = 2;
        try {
            tab(main, R.id.buttonLatest, R.id.buttonShowMore);
            ListView listView = list(main);
            waitFor(() -> listView.getCount() == 2);
            // The newest user comes first: c was created last, so it tops the first page.
            assertEquals(c, row(listView, 0));
            main.findViewById(R.id.buttonShowMore).performClick();
            waitFor(() -> listView.getCount() == 4);
            // Two pages of two give four rows: c, b, a, and then the user signed up at the start.
            // So a is at index 2.
            assertEquals(a, row(listView, 2));
        } finally {
            servers.pageSize = 20;
        }
        // Clicking row 1, which is b, must open ShowProfileActivity for that user.
        shadowOf(list(main)).performItemClick(1);
        assertEquals(b, started(ShowProfileActivity.class).username);
    }

    @Test
    public void searchFiltersBySexPlaceAndAgeAndFindsPartOfAName() throws Exception {
        String tag = unique("x");
        // Ages come from birth dates counted back from today. 30 falls inside the 30 to 40 range
        // and 41 falls outside it, and the man fails the sex filter, so only the first tagged user
        // should match.
        LocalDate today = LocalDate.now();
        otherUser(tag + "in", "gender", "f", "place", "3", "birth_date", today.minusYears(30).toString());
        otherUser(tag + "old", "gender", "f", "place", "3", "birth_date", today.minusYears(41).toString());
        otherUser(tag + "man", "gender", "m", "place", "3", "birth_date", today.minusYears(30).toString());
        MainActivity main = signUp(unique("me"));
        tab(main, R.id.buttonSearch, R.id.spinnerPlace);
        Spinner places = (Spinner) main.findViewById(R.id.spinnerPlace);
        // The spinner is filled from a server answer, so the test waits for all 6 entries before
        // choosing an index.
        waitFor(() -> places.getCount() == 6);
        places.setSelection(3);
        main.findViewById(R.id.radioFemale).performClick();
        type(main, R.id.editTextAgeStart, "30");
        type(main, R.id.editTextAgeEnd, "40");
        main.findViewById(R.id.buttonSearchProfiles).performClick();
        ListView listView = list(main);
        // The test also waits for the progress bar to be gone, so a list left over from before the
        // search isn't taken as the result.
        waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE && listView.getCount() > 0);
        assertEquals(tag + "in", row(listView, 0));
        // Other users on the shared servers may match as well. The test only requires that none of
        // its other tagged users appears.
        for (int i = 1; i < listView.getCount(); i++) {
            assertTrue(!row(listView, i).startsWith(tag));
        }

        // Upper-casing the tag checks that the name search ignores case and matches part of a
        // name. All three tagged users contain the tag, so exactly three rows must come back.
        type(main, R.id.editTextUsername, tag.toUpperCase());
        main.findViewById(R.id.buttonSearchUsername).performClick();
        waitFor(() -> listView.getCount() == 3);
    }

    @Test
    public void favoritesBothWaysWithTheNotification() throws Exception {
        String me = unique("me"), other = unique("fav");
        String[] otherTokens = otherUser(other);
        MainActivity main = signUp(me);
        Intent intent = new Intent(app(), ShowProfileActivity.class).putExtra("username", other);
        ShowProfileActivity profile = Robolectric.buildActivity(ShowProfileActivity.class, intent).setup().get();
        View add = profile.findViewById(R.id.buttonAddToFavorites), delete = profile.findViewById(R.id.buttonDeleteFromFavorites);
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        waitFor(() -> delete.getVisibility() == View.VISIBLE);

        tab(main, R.id.buttonFavorites, R.id.listView);
        waitFor(() -> list(main).getCount() == 1);
        assertEquals(other, row(list(main), 0));

        // Swapping the stored simple token makes the app act as the other user without signing in
        // again. commit() writes synchronously, so the next request already carries the new token.
        prefs().edit().putString("simple_token", otherTokens[1]).commit();
        tab(main, R.id.buttonFavoritedMe, R.id.listView);
        waitFor(() -> list(main).getCount() == 1);
        assertEquals(me, row(list(main), 0));
        tab(main, R.id.buttonNotifications, R.id.listView);
        waitFor(() -> list(main).getCount() == 1);
        assertEquals(me + " added you to favorites", ((Notification) list(main).getItemAtPosition(0)).Text);

        delete.performClick();
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        assertEquals("[]", post("/api/1/simple_netherlands/favorited_me_list", "token", otherTokens[1]));
    }

    @Test
    public void someonesProfileShowsSexAgeAndPlace() throws Exception {
        String other = unique("pat");
        // The birth date is 30 years ago plus one day, so the thirtieth birthday is tomorrow and
        // the age shown must be 29.
        otherUser(other, "gender", "m", "place", "2", "bio", "hi there",
                "birth_date", LocalDate.now().minusYears(30).plusDays(1).toString());
        Intent intent = new Intent(app(), ShowProfileActivity.class).putExtra("username", other);
        ShowProfileActivity profile = Robolectric.buildActivity(ShowProfileActivity.class, intent).setup().get();
        TextView description = (TextView) profile.findViewById(R.id.textViewDescription);
        waitFor(() -> description.getText().length() > 0);
        // The description is expected to join sex, age and place name with commas.
        assertEquals("Male, 29, Rotterdam", description.getText().toString());
        assertEquals("hi there", ((TextView) profile.findViewById(R.id.textViewBio)).getText().toString());
        profile.findViewById(R.id.buttonBigPicture).performClick();
        assertEquals(SimpleConstants.SIMPLE_IMAGE_PROFILE_URL + other + ".jpg", started(PhotoViewActivity.class).getIntent().getStringExtra("image_url"));
        // On the birthday itself the age has already gone up: a birth date exactly 30 years back
        // gives "30", against 29 one day later in the check above.
        assertEquals("30", Helper.BirthDateToAge(LocalDate.now().minusYears(30).toString()));
    }

    @Test
    public void myProfileUpdateAndPhotoReachTheServer() throws Exception {
        String me = unique("me");
        MainActivity main = signUp(me);
        tab(main, R.id.buttonProfile, R.id.buttonUpdate);
        main.findViewById(R.id.buttonUpdate).performClick();
        ProfileUpdateActivity update = started(ProfileUpdateActivity.class);
        Spinner places = (Spinner) update.findViewById(R.id.spinnerPlace);
        waitFor(() -> places.getCount() == 6);
        places.setSelection(4);
        type(update, R.id.editTextBio, "about me");
        type(update, R.id.editTextBirthDate, "1990-05-06");
        type(update, R.id.editTextAgeStart, "25");
        update.findViewById(R.id.radioFemale).performClick();
        update.findViewById(R.id.checkBoxLookingForMale).performClick();
        update.findViewById(R.id.buttonSave).performClick();
        waitFor(update::isFinishing);
        Map<String, String> saved = new TreeMap<>(servers.profiles.get(me));
        // These two keys are dropped because this form doesn't set them. The TreeMap sorts the
        // keys so the string comparison doesn't depend on map order. Clicking the male check box
        // must give looking_for_male=1, while looking_for_female stays 0.
        saved.keySet().removeAll(Arrays.asList("gcm_reg_id", "last_seen"));
        assertEquals("{bio=about me, birth_date=1990-05-06, gender=f, looking_for_age_start=25, looking_for_female=0, looking_for_male=1, place=4}",
                saved.toString());

        // A fresh ProfileUpdateActivity is used for the photo because the first one has already
        // finished.
        ProfileUpdateActivity photo = Robolectric.setupActivity(ProfileUpdateActivity.class);
        photo.findViewById(R.id.buttonPhoto).performClick();
        // Robolectric records the picker intent instead of opening a picker, and receiveResult
        // then delivers the chosen file as if the picker had returned it.
        Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = File.createTempFile("pick", ".jpg");
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        Files.write(picked.toPath(), jpeg);
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(photo::isFinishing);
        // The same bytes must arrive both in the app's profile.jpg and at the server's image URL,
        // so the picked photo must be copied and uploaded unchanged.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(app().getApplicationInfo().dataDir, "profile.jpg").toPath()));
        assertArrayEquals(jpeg, new URL(SimpleConstants.SIMPLE_IMAGE_PROFILE_URL + me + ".jpg").openStream().readAllBytes());
    }
}
