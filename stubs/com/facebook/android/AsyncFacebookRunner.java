/*
 * Stand-in for the Facebook SDK's asynchronous Graph API runner (a sign-in service, not
 * rebuilt): off the UI thread it answers "/me" with the signed-in user and keeps posts to
 * "/{id}/feed" in FEED, where a run can read them.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
    /** The feed posts made through the stand-in, newest last. */
    public static final List<Bundle> FEED = new ArrayList<Bundle>();

    private final Facebook mFacebook;

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    public void request(String graphPath, RequestListener listener) {
        request(graphPath, new Bundle(), "GET", listener);
    }

    public void request(final String graphPath, final Bundle params, final String httpMethod,
            final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Errors reach onFacebookError here, while the SDK's runner hands the server's
                    // error answer to onComplete, where Util.parseJson turns it into a
                    // FacebookError; IOException, FileNotFoundException and MalformedURLException
                    // are never raised by a network call here.
                    listener.onComplete(answer(graphPath, params, httpMethod));
                } catch (FacebookError e) {
                    listener.onFacebookError(e);
                } catch (JSONException e) {
                    listener.onIOException(new IOException(e.getMessage()));
                }
            }
        }.start();
    }

    String answer(String graphPath, Bundle params, String httpMethod) throws JSONException {
        if (!mFacebook.isSessionValid()) {
            throw new FacebookError("An active access token must be used");
        }
        JSONObject json = new JSONObject();
        // Only these two requests are answered, locally from the static test user and without any
        // network; any other path or method fails, where the SDK would send it to the Graph API.
        if (graphPath.equals("/me") && httpMethod.equals("GET")) {
            json.put("id", Facebook.sUserId);
            json.put("name", Facebook.sUserName);
        } else if (graphPath.equals("/" + Facebook.sUserId + "/feed") && httpMethod.equals("POST")) {
            synchronized (FEED) {
                FEED.add(new Bundle(params));
                json.put("id", Facebook.sUserId + "_" + FEED.size());
            }
        } else {
            throw new FacebookError("Unknown path components: " + graphPath);
        }
        return json.toString();
    }

    public interface RequestListener {
        void onComplete(String response);

        void onIOException(IOException e);

        void onFileNotFoundException(FileNotFoundException e);

        void onMalformedURLException(MalformedURLException e);

        void onFacebookError(FacebookError e);
    }
}
