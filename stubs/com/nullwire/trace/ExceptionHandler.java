/*
 * Small working replacement of the outside crash-report library com.nullwire.trace: register()
 * installs an uncaught-exception handler that POSTs the stack trace, with the app's package name
 * and version, to the given URL and then hands the exception on to the handler that was there
 * before.
 */
package com.nullwire.trace;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ExceptionHandler {

    public static void register(Context context, String url) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof Reporter) {
            // Every screen registers; one handler reports once and keeps the newest URL.
            ((Reporter) current).mUrl = url;
            return;
        }
        String packageName = context.getPackageName();
        String version = "unknown";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            version = info.versionName;
        } catch (Exception e) {
            // the version stays unknown
        }
        Thread.setDefaultUncaughtExceptionHandler(new Reporter(url, packageName, version, current));
    }

    static class Reporter implements Thread.UncaughtExceptionHandler {
        volatile String mUrl;
        final String mPackageName;
        final String mVersion;
        final Thread.UncaughtExceptionHandler mPrevious;

        Reporter(String url, String packageName, String version,
                Thread.UncaughtExceptionHandler previous) {
            mUrl = url;
            mPackageName = packageName;
            mVersion = version;
            mPrevious = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                send(ex);
            } catch (Exception e) {
                System.err.println("crash report not sent: " + e);
            }
            if (mPrevious != null) {
                mPrevious.uncaughtException(thread, ex);
            }
        }

        void send(Throwable ex) throws Exception {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            String body = "package_name=" + URLEncoder.encode(mPackageName, "UTF-8")
                    + "&package_version=" + URLEncoder.encode(String.valueOf(mVersion), "UTF-8")
                    + "&stacktrace=" + URLEncoder.encode(trace.toString(), "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            conn.getResponseCode();
            conn.disconnect();
        }
    }
}
