/*
 * Drives the account screens end to end through AppTest's helpers. The tests cover signing up and
 * being refused a taken name, signing in with a wrong and then the right password, the main screen
 * starting WSService and passing its push id to the servers, logging out, and sending feedback and
 * a report. Every user gets a unique() name, so tests that share the same servers don't collide.
 * Each check that depends on a server answer first waits on the main looper.
 */
package com.obvevo.netherlandsdatingsite;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /**
     * A sign-up must leave the user name and both tokens in the default preferences. Signing up
     * again with the same name must then show an alert titled Username Not Available, whatever the
     * password.
     */
    @Test
    public void signUpReachesMainScreenAndATakenNameIsRefused() {
        String name = unique("ann");
        signUp(name);
        assertEquals(name, prefs().getString("username", ""));
        assertNotEquals("", prefs().getString("melon_token", ""));
        assertNotEquals("", prefs().getString("simple_token", ""));

        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.editTextUsername, name);
        type(login, R.id.editTextPassword, "other");
        login.findViewById(R.id.buttonSignUp).performClick();
        // The dialog only appears once the server's answer has been handled on the looper, so it
        // is waited for rather than read at once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Username Not Available", shadowOf(dialog).getTitle().toString());
    }

    /**
     * otherUser always gives the account the password pw. A wrong password must show the error
     * toast and store no simple token, and the same screen, retried with pw, must start
     * MainActivity.
     */
    @Test
    public void signInWithTheRightPasswordOnly() throws Exception {
        String name = unique("bob");
        otherUser(name);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.editTextUsername, name);
        type(login, R.id.editTextPassword, "wrong");
        login.findViewById(R.id.buttonSignIn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error, check your username or password.", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("simple_token", ""));

        type(login, R.id.editTextPassword, "pw");
        login.findViewById(R.id.buttonSignIn).performClick();
        started(MainActivity.class);
        assertEquals(name, prefs().getString("username", ""));
    }

    /**
     * Signing up must start WSService and register a push id on the servers under the key
     * name/MELON_NAMESPACE. That same id must also appear as gcm_reg_id in the user's profile.
     */
    @Test
    public void mainScreenSendsLastSeenWithTheGcmIdAndStartsTheChatService() {
        String name = unique("cem");
        signUp(name);
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(WSService.class.getName(), service.getComponent().getClassName());
        waitFor(() -> servers.gcmIds.containsKey(name + "/" + SimpleConstants.MELON_NAMESPACE));
        assertEquals(servers.gcmIds.get(name + "/" + SimpleConstants.MELON_NAMESPACE), servers.profiles.get(name).get("gcm_reg_id"));
    }

    /**
     * Logging out from settings must delete profile.jpg and the simple token. The next
     * MainActivity must then finish itself at once and open the sign-in screen.
     */
    @Test
    public void logOutClearsTheUserAndReturnsToSignIn() throws Exception {
        MainActivity main = signUp(unique("dan"));
        File photo = new File(app().getApplicationInfo().dataDir, "profile.jpg");
        // The photo is created by hand so the test can see log-out remove it. The assertion also
        // fails if a file of that name is already there.
        assertTrue(photo.createNewFile());
        main.findViewById(R.id.buttonSettings).performClick();
        // The settings view only exists after the click has been handled, so its button is looked
        // up once it appears.
        waitFor(() -> main.findViewById(R.id.button) != null);
        main.findViewById(R.id.button).performClick();
        assertFalse(photo.exists());
        assertNull(prefs().getString("simple_token", null));
        MainActivity again = started(MainActivity.class);
        assertTrue(again.isFinishing());
        started(LoginActivity.class);
    }

    /**
     * Both paths must reach the servers as "<user>: <text>" entries. The report screen is sent
     * without typing anything, so the reported name it was given is the text that must arrive.
     */
    @Test
    public void feedbackFromSettingsAndAReportFromAProfileReachTheServer() throws Exception {
        MainActivity main = signUp(unique("eva"));
        main.findViewById(R.id.buttonSettings).performClick();
        waitFor(() -> main.findViewById(R.id.buttonSendFeedback) != null);
        main.findViewById(R.id.buttonSendFeedback).performClick();
        SendFeedbackActivity feedback = started(SendFeedbackActivity.class);
        type(feedback, R.id.editTextFeedback, "nice app");
        feedback.findViewById(R.id.buttonSend).performClick();
        // Waiting for the screen to finish checks that it closes itself after the send. The
        // server's list is only read at the end.
        waitFor(feedback::isFinishing);

        String other = unique("rude");
        otherUser(other);
        Intent intent = new Intent(app(), ShowProfileActivity.class).putExtra("username", other);
        ShowProfileActivity profile = Robolectric.buildActivity(ShowProfileActivity.class, intent).setup().get();
        profile.findViewById(R.id.buttonReportUser).performClick();
        SendFeedbackActivity report = started(SendFeedbackActivity.class);
        report.findViewById(R.id.buttonSend).performClick();
        waitFor(report::isFinishing);
        String me = prefs().getString("username", "");
        assertTrue(servers.feedback.contains(me + ": nice app"));
        assertTrue(servers.feedback.contains(me + ": " + other));
    }
}
