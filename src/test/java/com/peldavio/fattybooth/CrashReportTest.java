/*
 * Checks that an uncaught exception on another thread is sent once to the crash-report server
 * started by TestHelper and is then passed to the handler that was the default before the app's.
 * setUp installs a recording handler before any activity starts. tearDown puts back the earlier
 * handler and stops the server.
 */
package com.peldavio.fattybooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    ReplacementServer mServer;
    Thread.UncaughtExceptionHandler mBefore;
    Throwable mPassedOn;

    @Before
    public void setUp() throws Exception {
        mServer = TestHelper.startServer();
        mBefore = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> mPassedOn = e);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(mBefore);
        mServer.stop();
    }

    @Test
    public void uncaughtExceptionIsReportedThenPassedOn() throws Exception {
        // Starting two screens checks that a second registration does not send the report twice.
        Robolectric.buildActivity(MainScreenActivity.class).setup();
        Robolectric.buildActivity(PickPictureActivity.class).setup();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("肥过头了");
        });
        crashing.start();
        // The default handler runs on the dying thread before it ends, so after join both the
        // report and mPassedOn are set.
        crashing.join();

        assertEquals("one report, however many screens registered", 1, mServer.crashReports.size());
        Map<String, String> report = mServer.crashReports.get(0);
        assertEquals("com.peldavio.fattybooth", report.get("package_name"));
        assertEquals("1.0", report.get("package_version"));
        assertTrue(report.get("stacktrace").contains("IllegalStateException: 肥过头了"));
        assertEquals("肥过头了", mPassedOn.getMessage());
    }
}
