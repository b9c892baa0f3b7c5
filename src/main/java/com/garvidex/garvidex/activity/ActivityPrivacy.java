/*
 * Shows the bundled privacy policy page from the app's assets in a WebView and enables the OK
 * button only while the checkbox is ticked. Accepting stores the acceptance in AppPreferences,
 * opens ActivityMain and finishes this screen, so Back from the main screen does not return to the
 * policy.
 */
package com.garvidex.garvidex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;

public class ActivityPrivacy extends AppCompatActivity{
    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Privacy Policy of Do Not Disturb");

        webView = (WebView) findViewById(R.id.activity_privacy_webView);
        webView.setWebViewClient(new WebViewClient());
        // Cache and history are cleared before the load, so each opening renders the asset anew.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);

        String htmlUrlEn 	= "Policy_en.html";

        webView.loadUrl("file:///android_asset/privacy/" + htmlUrlEn);
        Button okButton = (Button) findViewById(R.id.activity_privacy_ok_button);
        okButton.setOnClickListener(view -> onAcceptClicked(view));

        CheckBox checkboxACK = ((CheckBox) findViewById(R.id.activity_privacy_checkbox_button));
        // The button follows the checkbox both ways: unticking disables it again.
        checkboxACK.setOnCheckedChangeListener((checkBox,isBoxChecked)->okButton.setEnabled(isBoxChecked));

    }

        private void onAcceptClicked(View view) {

        AppPreferences.setPrivacyAccepted(this, true); //save that the person readed the privacy policy

        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
        startActivity(intent);
        finish();
    }

}
