/*
 * Lets the user ask for a password-recovery email. The email field offers the device's account
 * addresses as suggestions, and submitting checks the network and the email format before sending
 * the address in a background POST to the recover_password endpoint of the staging or production
 * host. The activity then finishes at once with result code 1, without waiting for the request or
 * reading any reply, and onPause and onResume keep PreferencesStore's foreground flag in step.
 */
package com.daltarel.app;

import async.BaseAsyncTask;

import databinding.ActivityRecoverPswBinding;

import app.util.BooleanConstants;
import app.util.HttpRequest;
import app.util.PreferencesStore;
import app.util.SystemUtils;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.google.android.material.snackbar.Snackbar;

import io.sentry.Sentry;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RecoverPswActivity extends AppCompatActivity {
    private HttpRequest apiClient;
    private ActivityRecoverPswBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_recover_psw);

        apiClient = new HttpRequest();

        setupToolbar();
        populateEmailSuggestions();
        bindListeners();
    }

    /**
     * Takes the endpoint URL as params[0] and the email as params[1], posts one value set with the
     * field email, and ignores the response; a malformed URL is only logged and reported to
     * Sentry.
     */
    public class RecoverPasswordTask extends BaseAsyncTask<String, Void, Void> {

        @Override
        protected void onError(Exception e) {

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                List<ContentValues> userValues = new ArrayList<>();
                ContentValues userValue = new ContentValues();

                userValue.put("email", params[1]);
                userValues.add(userValue);
                apiClient.sendRequest(url, "POST", userValues);

            } catch (MalformedURLException e) {
                e.printStackTrace();
                Sentry.captureException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    private void populateEmailSuggestions() {
        // Addresses from SystemUtils.getAccountEmails fill the autocomplete dropdown of the email
        // field.
        List<String> emailSuggestions = SystemUtils.getAccountEmails(this);

        ArrayAdapter<String> emailAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, emailSuggestions);

        binding.emailInput.setAdapter(emailAdapter);
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onSubmitClicked(View v) {

        // When offline, only a Snackbar is shown, and earlier field errors stay as they were.
        if (!SystemUtils.isNetworkAvailable(getApplicationContext())) {
            Snackbar.make(findViewById(android.R.id.content), R.string.sns_network_unavailabe, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.WHITE)
                    .show();
            return;
        }

        // Reset errors.
        binding.emailInput.setError(null);

        // Store values at the time of the recovery attempt.
        String email = binding.emailInput.getText().toString();

        // An empty field gets the required-field error and a non-empty invalid address the
        // invalid-email error; either one blocks the request and moves focus to the field.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            binding.emailInput.setError(getString(R.string.error_field_required));
            focusView = binding.emailInput;
            cancel = true;
        } else if (!SystemUtils.isValidEmail(email)) {
            binding.emailInput.setError(getString(R.string.error_invalid_email));
            focusView = binding.emailInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't send the request and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // The task starts and the activity finishes in the same step, so the caller gets
            // result 1 even if the request later fails.
            if(BooleanConstants.IS_STAGING){
                new RecoverPasswordTask().execute("http://staging.service.example/admin/recover_password/", email);
            }else{
                new RecoverPasswordTask().execute("https://app.service.example/admin/recover_password/", email);
            }

            setResult(1);
            finish();
        }
    }

    private void setupToolbar() {
        setSupportActionBar(binding.toolbar);
        // requireNonNull fails fast if setSupportActionBar left no action bar; the following
        // unchecked calls rely on that check.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void bindListeners() {
        // The toolbar's navigation icon acts as back and finishes without setting a result.
        binding.toolbar.setNavigationOnClickListener(this::onBackClicked);
        binding.submitButton.setOnClickListener(this::onSubmitClicked);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferencesStore.setForeground(this, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferencesStore.setForeground(this, true);
    }
}
