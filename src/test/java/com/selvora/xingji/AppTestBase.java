/*
 * Shared setup for the Robolectric tests: before each test a GetTestServer is started on a port
 * the system picks, and MainActivity.URL is pointed at it. The static login fields are cleared, so
 * one test's login never carries into the next. start runs the activity and then settle, which
 * joins the app's worker threads and drains the main looper; waitFor repeats settle until a
 * condition holds. The other helpers fake a location, press the sign button, query the server
 * directly and read or write the app's files.
 */
package com.selvora.xingji;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.selvora.xingji.activity.MainActivity;
import com.selvora.xingji.fragment.MeFragment;
import com.sun.net.httpserver.HttpServer;

import gettest.GetTestServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the server stand-in on a free local port for each test and points the app at it, logged out.
 */
public abstract class AppTestBase {
    protected HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server's address
        // below.
        server = GetTestServer.start(0);
        MainActivity.URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/gettest/servlet/GETTEST";
        MeFragment.username = null;
        MeFragment.passwd = null;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected MainActivity start() {
        // setupActivity takes the activity through create, start and resume; settle then lets the
        // logins and fetches started on the way finish.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        settle();
        return activity;
    }

    /** Lets the app's worker threads finish, then runs what they posted to the main thread. */
    protected static void settle() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads with the default names of unnamed new Thread objects are joined, which
            // is how the app starts its workers; each is given up to five seconds.
            if (thread.getName().startsWith("Thread-")) {
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Runs what the joined threads posted to the main thread, such as toasts and view updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier done) {
        // At most 500 settle rounds; the assert then fails the test if the condition still doesn't
        // hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            settle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A user "lin" on the server, remembered by the app as logged in at its next start. */
    protected void rememberUser() throws Exception {
        // Registers the user on the server directly, then writes the remembered-user file in the
        // name=password form the app reads at start.
        serverGet("type=0&username=lin&passwd=pw1&sex=0&age=30&tel=555&email=lin%40example.com");
        Files.write(appFile(".userInfo").toPath(), "lin=pw1\n".getBytes());
    }

    protected static void locate(MainActivity activity, double latitude, double longitude) {
        // Permissions are granted first, otherwise SignFragment's location lookup throws and the
        // sign is refused.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    protected static void sign(MainActivity activity, String event) {
        ((EditText) activity.findViewById(R.id.et_event)).setText(event);
        activity.findViewById(R.id.bt_sign).performClick();
    }

    protected String serverGet(String query) throws Exception {
        try (InputStream in = new URL(MainActivity.URL + "?" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static File appFile(String name) {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "xingji/" + name);
        // Creates the xingji folder, so a test can write a file before the app has made it.
        file.getParentFile().mkdirs();
        return file;
    }

    protected static String read(File file) throws Exception {
        // A missing file reads as the empty string, so a test can't tell it from an empty one.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    protected static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
