/*
 * Sign-in and sign-up screen. Each button shows the centre progress bar and passes the typed
 * fields, the activity and that bar to APIHelper, which does the network call.
 */
package com.obvevo.netherlandsdatingsite;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

public class LoginActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final EditText usernameEditText = (EditText) findViewById(R.id.editTextUsername);
        final EditText passwordEditText = (EditText) findViewById(R.id.editTextPassword);
        final EditText emailEditText = (EditText) findViewById(R.id.editTextEmail);
        final ProgressBar progressBarCenter = (ProgressBar) findViewById(R.id.progressBarCenter);

        ((AnalyticsApplication) getApplication()).sendAnalytics("/login");

        findViewById(R.id.buttonSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarCenter.setVisibility(View.VISIBLE);
                // The username is trimmed but the password is not, so spaces in a password are
                // kept.
                APIHelper.loginUser(LoginActivity.this, progressBarCenter,
                        usernameEditText.getText().toString().trim(), passwordEditText.getText().toString());
            }
        });

        findViewById(R.id.buttonSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarCenter.setVisibility(View.VISIBLE);
                // Sign-up uses the same username and password fields and also sends the trimmed
                // email.
                APIHelper.melonCreateUser(LoginActivity.this, progressBarCenter,
                        usernameEditText.getText().toString().trim(), passwordEditText.getText().toString(),
                        emailEditText.getText().toString().trim());
            }
        });
    }
}
