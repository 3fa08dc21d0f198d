package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Android opens this activity when the Custom Tab reaches the login's redirect URL (its scheme is declared
 * for it in the manifest). It hands the URL to the waiting CustomTabActivity, which answers WebView.
 */
public class CustomTabRedirectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent redirect = new Intent(this, CustomTabActivity.class);
        redirect.setAction(Constants.CUSTOM_TAB_REDIRECT_ACTION);
        redirect.putExtra(Constants.EXTRA_URL, getIntent().getDataString());
        redirect.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(redirect);
        finish();
    }
}
