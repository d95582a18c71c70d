// Stand-in for Firebase's token service: Firebase calls onTokenRefresh() when it hands over a new token.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Starting this with an INSTANCE_ID_EVENT intent calls nothing, unlike Firebase's service, which
 * then calls onTokenRefresh().
 */
public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
