/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper: it hands the activity's StatusCallback
 * to the Session stand-in while the activity lives; the other lifecycle calls have nothing to do here.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.callbacks.add(callback);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Empty here, whereas the SDK's helper passes the result to the active session to complete
     * login.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
        Session.callbacks.remove(callback);
    }
}
