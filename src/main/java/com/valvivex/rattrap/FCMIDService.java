/*
 * Posts the messaging token as JSON {"fcmid": token} to the account fcmid route, authenticated
 * with the cookie string and CSRF token copied in from the web view. All state is static, so every
 * instance shares one client, one cookie string, one token and one registered flag. Both cookies
 * and token must be set before onTokenRefresh, or nothing is sent. A successful response sets
 * registered to true, which stops the activity from sending again; a failure sets it back to
 * false.
 */
package com.valvivex.rattrap;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FCMID Service. Used to setup firebase cloud messaging id for the server.
 */
public class FCMIDService extends FirebaseInstanceIdService {

    /**
     * Headers added to this shared client stay set for every later request it makes.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private static boolean registered = false;
    private static String cookies;
    private static String csrfToken;

    /**
     * Check status of registered.
     *
     * @return boolean whether server has fcmid.
     */
    public boolean isRegistered() {
        return registered;
    }

    /**
     * Set status of registered.
     *
     * @param registered server registered status.
     */
    public void setRegistered(boolean registered) {
        // Through "this" the static field is written, so the new value is seen by every instance.
        this.registered = registered;
    }

    /**
     * Set cookie info from webview.
     *
     * @param cookies cookies
     */
    public void setCookies(String cookies) {
        this.cookies = cookies;
    }

    /**
     * Set CSRF Token from webview.
     *
     * @param csrfToken token
     */
    public void setCSRFToken(String csrfToken) {
        this.csrfToken = csrfToken;
    }

    /**
     * Handle onToken Refresh.
     */
    @Override
    public void onTokenRefresh() {
        // Reads the current token and sends it at once, using whatever cookies and CSRF token are
        // stored at that moment.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Send token to server.
     *
     * @param fcmid firebase cloud messaging id
     */
    private void sendRegistrationToServer(String fcmid) {
        JSONObject json = new JSONObject();
        StringEntity entity;
        try {
            json.put("fcmid", fcmid);
        } catch (JSONException e) {
            // skip
        }

        // If either value is missing, no request is made and registered keeps its previous value.
        if (this.csrfToken != null && this.cookies != null) {
            client.addHeader("Content-Type", "application/json");
            client.addHeader("X-CSRF-Token", this.csrfToken);
            client.addHeader("Cookie", this.cookies);

            try {
                entity = new StringEntity(json.toString(), "UTF-8");
                // The post is asynchronous, so registered is not yet updated when this method
                // returns.
                client.post(this, Constants.FCMID_ROUTE,
                        entity, "application/json", new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // called before request is started
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                // Any success status marks the server as holding the token, which
                                // ends further sends from the activity.
                                setRegistered(true);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // Clearing the flag lets the next qualifying page load try the
                                // send again.
                                setRegistered(false);
                            }

                            @Override
                            public void onRetry(int retryNo) {
                                // nothing
                            }
                        });
            } catch (Exception e) {
                // Skip
            }
        }

    }
}
