package com.peldavio.fattybooth;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.nullwire.trace.ExceptionHandler;

/**
 * Common ancsestor to all Activitys in the app. Houses some of the reused code.
 * 
 */
public class BaseActivity extends Activity {
    // Menu identifiers
    private static final int GO_HOME = Menu.FIRST;
    private static final int PREFERENCES = Menu.FIRST + 1;

    // URL of the exception report server.
    private static final String SERVER_URL = "http://staging.example/server.php";

    /**
     * The handler is registered before super.onCreate, so a crash anywhere later in creation,
     * including in subclasses, is already reported to SERVER_URL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup handler for uncaught exceptions.
        ExceptionHandler.register(this, SERVER_URL);
        super.onCreate(savedInstanceState);
        Log.i("oncreate", "oncreate");
    }
}
