/*
 * Posts a message and an image file to TwitPic as a hand-built multipart/form-data body on a new
 * thread, then sorts the XML answer into one of three listener calls. post writes the username,
 * password and message fields, then the file as the media part, each opened by the boundary line.
 * It ends with the closing boundary and hands the answer to TwitPicResponse.parse. Any exception
 * from post, parse errors included, reaches onFailure, and every listener call runs on the upload
 * thread.
 */
package com.peldavio.integration;

import com.peldavio.integration.twitpic.TwitPicResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts an image and a message to Twitter through TwitPic's upload-and-post API, off the UI
 * thread. The listener is called on the upload thread.
 */
public class TwitPicUploader {
	static final String UPLOAD_URL = "http://twitpic.com/api/uploadAndPost";
	/**
	 * Nothing escapes field values or file bytes, so the body holds together only while neither
	 * contains this boundary.
	 */
	static final String BOUNDARY = "----fattybooth-twitpic-boundary";
	/** TwitPic's error code for a rejected user name or password */
	static final String ERR_INVALID_LOGIN = "1001";

	public interface TwitPicUploadListener {
		void onSuccess(TwitPicResponse response);
		void onFailure(String errorMsg);
		void onAuthError();
	}

	public void upload(final String username, final String password, final String message,
			final File image, final TwitPicUploadListener listener) {
		new Thread() {
			@Override
			public void run() {
				TwitPicResponse response;
				try {
					response = post(username, password, message, image);
				} catch (Exception e) {
					listener.onFailure("upload failed: " + e.getMessage());
					return;
				}
				// Three outcomes: success, a rejected login (code 1001), or any other failure,
				// which is reported as the code, a space and the message.
				if (response.isOk()) {
					listener.onSuccess(response);
				} else if (ERR_INVALID_LOGIN.equals(response.errorCode)) {
					listener.onAuthError();
				} else {
					listener.onFailure(response.errorCode + " " + response.errorMessage);
				}
			}
		}.start();
	}

	TwitPicResponse post(String username, String password, String message, File image)
			throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			writeField(out, "username", username);
			writeField(out, "password", password);
			writeField(out, "message", message);
			// Chosen by suffix alone and case-sensitively: only names ending in lower-case .png go
			// as image/png, and everything else goes as image/jpeg.
			String type = image.getName().endsWith(".png") ? "image/png" : "image/jpeg";
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\""
					+ image.getName() + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(image);
			out.write(in.readAllBytes());
			in.close();
			// The leading CRLF ends the file bytes, and the trailing -- marks the last part.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("TwitPic answered " + code);
			}
			InputStream answer = conn.getInputStream();
			try {
				return TwitPicResponse.parse(answer);
			} finally {
				answer.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	static void writeField(OutputStream out, String name, String value) throws IOException {
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
				+ "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
	}
}
