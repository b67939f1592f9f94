/*
 * Base class for the Robolectric tests. It starts one set of in-process servers per JVM and copies
 * servers.settings() into system properties. Before each test it resets the support library's
 * broadcast manager. Its helpers type into views, wait on the main looper, pick up the activities
 * the app starts, sign a user up through the UI, and create other users by posting straight to the
 * HTTP API. Tests share the servers and never clear them, so each test tells its own data apart by
 * unique names.
 */
package com.obvevo.netherlandsdatingsite;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubs.ReplacementServers;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Runs the app under Robolectric against in-process replacement servers that SimpleConstants is pointed at
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * It is static and created once, so every test class in the JVM uses the same servers and the
     * data they hold.
     */
    static ReplacementServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        // @BeforeClass runs again for each subclass, and the null check keeps later classes from
        // starting a second set of servers.
        if (servers == null) {
            servers = new ReplacementServers(0, 0);
            servers.settings().forEach(System::setProperty);
        }
    }

    // the support library's LocalBroadcastManager is a singleton that would outlive each test's application
    @Before
    public void forgetBroadcastReceivers() throws Exception {
        // Clearing the private static field makes the next getInstance build a new manager for the
        // current application. Without this, receivers registered in an earlier test would also
        // get this test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static String unique(String name) {
        // The name gets 8 random characters from a UUID appended, so "me" becomes a 10-character
        // name that doesn't repeat across tests or runs.
        return name + UUID.randomUUID().toString().substring(0, 8);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    // runs the main looper, where Ion hands its answers, until the condition holds
    static void waitFor(BooleanSupplier condition) {
        // It gives up after 10 seconds of wall time. Each pass runs the looper's queued tasks,
        // checks the condition, and then sleeps 20 ms so work on other threads can post its
        // results before the next pass.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws an AssertionError, so the calling test stops here.
        fail("timed out");
    }

    // waits until the app starts the given activity, then runs it
    static <T extends Activity> T started(Class<T> cls) {
        // A one-element array lets the lambda, which cannot assign a local variable, keep the
        // match.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each pass takes the next started intent off the queue, and intents for other
            // activities are dropped. Tests must therefore ask for activities in the order the app
            // starts them.
            Intent intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null && cls.getName().equals(intent.getComponent().getClassName())) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        // The activity is built from the intent the app sent, so it receives that intent's extras,
        // and setup() takes it through its lifecycle until it is visible.
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // a new user signs up on the app's start and reaches the main screen
    static MainActivity signUp(String name) {
        // The test relies on the main screen opening LoginActivity when no one is signed in. If it
        // doesn't, the next line times out.
        Robolectric.setupActivity(MainActivity.class);
        LoginActivity login = started(LoginActivity.class);
        type(login, R.id.editTextUsername, name);
        type(login, R.id.editTextPassword, "secret");
        type(login, R.id.editTextEmail, name + "@mail.test");
        login.findViewById(R.id.buttonSignUp).performClick();
        return started(MainActivity.class);
    }

    // another user, made on the servers directly; gives {melon token, simple token}
    static String[] otherUser(String name, String... profile) throws Exception {
        // Creates the account with password pw and exchanges its melon token for a simple token,
        // which the profile update below needs.
        String melon = new JSONObject(post("/api/1/create_user", "username", name, "password", "pw")).getString("token");
        String simple = new JSONObject(post("/api/1/simple_netherlands/melon_signin", "melon_token", melon)).getString("token");
        // Profile fields follow the token as alternating name and value pairs. For example,
        // ("gender","f") gives {token, <simple>, gender, f}. With no fields, an update carrying
        // only the token is still posted.
        String[] update = new String[profile.length + 2];
        update[0] = "token";
        update[1] = simple;
        System.arraycopy(profile, 0, update, 2, profile.length);
        post("/api/1/simple_netherlands/profile_update", update);
        return new String[]{melon, simple};
    }

    static String post(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        // Fields come in name, value pairs, so an odd count throws on the last name. Only values
        // are URL-encoded, so "bio","hi there" becomes bio=hi+there.
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(servers.base + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(UTF_8));
        }
        // getInputStream throws an IOException on an HTTP error status, so a refused call fails
        // the test instead of returning an error body.
        return new String(connection.getInputStream().readAllBytes(), UTF_8);
    }
}
