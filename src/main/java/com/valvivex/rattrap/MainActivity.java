/*
 * Shows the portal in a JavaScript-enabled web view, opening either the login page or the link
 * that launched the activity. When a page under the account route finishes loading and no send has
 * succeeded yet, it pulls the CSRF token out of that page's cookies, hands the token and cookies
 * to the messaging service and triggers an immediate token send. Back presses step through the web
 * view history before leaving the activity.
 */
package com.valvivex.rattrap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    FCMIDService fcmidService = new FCMIDService();
    private WebView view;

    /**
     * Override for on Create.
     *
     * @param savedInstanceState instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        view = findViewById(R.id.webView);
        view.getSettings().setJavaScriptEnabled(true);
        view.setWebViewClient(new WebViewClient() {

            /**
             * Check for FCMID.
             *
             * Finish page load.
             *
             * @param view view
             * @param url url for loading.
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished load, on any route, hides the placeholder image and text and
                // shows the web view.
                findViewById(R.id.imageView2).setVisibility(View.GONE);
                findViewById(R.id.textView2).setVisibility(View.GONE);
                findViewById(R.id.webView).setVisibility(View.VISIBLE);
                // This is a substring test, so any URL containing "/account" anywhere qualifies.
                if (!url.contains(Constants.AUTH_ROUTE)) {
                    return;
                }
                if (!fcmidService.isRegistered()) {
                    String cookies = CookieManager.getInstance().getCookie(url);
                    Pattern pattern = Pattern.compile(Constants.CSRF_RE_MATCH);
                    // A null cookie string is matched as empty, which fails the pattern and skips
                    // the send.
                    Matcher matcher = pattern.matcher(cookies == null ? "" : cookies);
                    // matches() needs the whole string to fit; the outer ".*" parts allow other
                    // cookies on either side.
                    if (matcher.matches()) {
                        fcmidService.setCSRFToken(matcher.group(1));
                        fcmidService.setCookies(cookies);
                        fcmidService.onTokenRefresh();
                    }
                }
            }
        });

        Intent intent = getIntent();
        String url = Constants.LOGIN_URL;
        // Only a VIEW intent replaces the login page, loading its data URI instead.
        if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            url = intent.getData().toString();
        }

        view.loadUrl(url);
    }

    /**
     * Override for backward navigation.
     */
    @Override
    public void onBackPressed() {
        if (view.canGoBack()) {
            view.goBack();
            return;
        }
        super.onBackPressed();
    }
}
