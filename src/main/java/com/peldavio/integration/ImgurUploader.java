/*
 * Uploads a bitmap to Imgur as a base64 JPEG in a form-encoded POST and reads the link to the
 * stored image out of the JSON answer. upload starts a new thread that calls the blocking post. An
 * IOException or JSONException from post ends in onFailure with a prefixed message, and a parsed
 * token ends in onSuccess. Both are called on that thread, not the caller's.
 */
package com.peldavio.integration;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a bitmap to Imgur's anonymous upload API, off the UI thread. The listener is called on
 * the upload thread.
 */
public class ImgurUploader {
	static final String API_KEY = "YOUR_IMGUR_API_KEY";
	static final String UPLOAD_URL = "http://api.imgur.com/2/upload.json";

	public interface ImgurUploadListener {
		void onSuccess(ImgurResultToken token);
		void onFailure(String errorMsg);
	}

	/** What Imgur answers for an upload. */
	public static class ImgurResultToken {
		/** URL of the uploaded image */
		public String originalImage;
	}

	/**
	 * Returns at once. The bitmap is compressed later on the new thread, so it must not be
	 * recycled or changed before then.
	 */
	public void upload(final Bitmap bitmap, final ImgurUploadListener listener) {
		new Thread() {
			@Override
			public void run() {
				ImgurResultToken token;
				try {
					token = post(bitmap);
				} catch (IOException e) {
					listener.onFailure("upload failed: " + e.getMessage());
					return;
				} catch (JSONException e) {
					listener.onFailure("unreadable answer: " + e.getMessage());
					return;
				}
				listener.onSuccess(token);
			}
		}.start();
	}

	ImgurResultToken post(Bitmap bitmap) throws IOException, JSONException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The base64 text goes through URLEncoder because '+', '/' and '=' are reserved in a form
		// body. NO_WRAP keeps it on one line.
		String body = "key=" + URLEncoder.encode(API_KEY, "UTF-8")
				+ "&type=base64&image="
				+ URLEncoder.encode(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), "UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			int code = conn.getResponseCode();
			// Any status but 200 becomes an IOException, so upload reports it through onFailure.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Imgur answered " + code);
			}
			InputStream in = conn.getInputStream();
			JSONObject json = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			in.close();

			ImgurResultToken token = new ImgurResultToken();
			// The answer must hold upload.links.original; a missing level throws JSONException.
			token.originalImage = json.getJSONObject("upload").getJSONObject("links").getString("original");
			return token;
		} finally {
			conn.disconnect();
		}
	}
}
