/*
 * Stand-in for the Facebook Android SDK's session object (a sign-in service, not rebuilt): it
 * signs in at once as one local test user by setting an access token and its expiry, and keeps
 * the session as the app's code expects.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {
    /** The user the stand-in signs in as. */
    public static String sUserId = "100001";
    public static String sUserName = "Fatty Tester";
    /** How many times a sign-in was made, so a run can tell a restored session from a new one. */
    public static int sSignIns = 0;

    static final long SESSION_MILLIS = 24L * 3600L * 1000L;

    private String mAccessToken;
    private long mAccessExpires;

    public void authorize(Activity activity, String appId, String[] permissions,
            DialogListener listener) {
        sSignIns++;
        mAccessToken = appId + "|" + sUserId + "|" + sSignIns;
        mAccessExpires = System.currentTimeMillis() + SESSION_MILLIS;
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        values.putString("expires_in", String.valueOf(SESSION_MILLIS / 1000L));
        listener.onComplete(values);
    }

    /** A token that has not expired; an expiry of 0 never expires. */
    public boolean isSessionValid() {
        return mAccessToken != null
                && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public String logout(Context context) throws MalformedURLException, IOException {
        mAccessToken = null;
        mAccessExpires = 0;
        return "true";
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
