/*
 * Runs MainActivity against a local HTTPS version server that is started before and stopped after
 * each test. It checks the dialogs that follow from the server's answers: update, forced update,
 * terms, and the error dialog with its retry. Each test sets the package's line in the shared
 * Properties, and the server reads it on every request, so a value changed mid-test changes the
 * next answer. Start.awaitDialog is given the previous dialog so that each wait returns the next
 * new one.
 */
package com.example.amoosabzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.Permission;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import shop.VersionServer;

/** The version check, terms and error dialogs against the version server stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    /**
     * The Persian titles the activity is expected to show: update, terms and conditions, and
     * error.
     */
    static final String UPDATE = "بروز رسانی", TERMS = "قوانین و مقررات", FAILURE = "خطا";

    /**
     * Shared with the server's handler, which looks up the requested package in it on each
     * request.
     */
    final Properties versions = new Properties();
    HttpsServer server;

    @Before
    public void startServer() throws Exception {
        server = VersionServer.start(versions);
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once, so the next test's server can bind the same port.
        server.stop(0);
    }

    @Test
    public void newerVersionAsksForAnUpdateThatOnlyANonForcedOneLetsPass() throws Exception {
        // The terms test uses version 1 and gets no update dialog, so version 2 is expected to be
        // newer than the app's own version code.
        versions.setProperty("com.vendor.shop", "2,false,https://m.vendor.example/app.apk");
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog update = (AlertDialog) Start.awaitDialog(null);
        assertEquals(UPDATE, Start.title(update));
        // Declining an update that is not forced is expected to lead straight to the terms dialog.
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Dialog terms = Start.awaitDialog(update);
        assertEquals(TERMS, Start.title(terms));

        versions.setProperty("com.vendor.shop", "3,true,https://m.vendor.example/app.apk");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The previous terms dialog may still be the latest one, so the wait skips it and returns
        // only the new update dialog.
        AlertDialog forced = (AlertDialog) Start.awaitDialog(terms);
        assertEquals(UPDATE, Start.title(forced));
        // A forced update offers no way to decline.
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Pressing update on a forced dialog is expected to exit the process. This SecurityManager
        // turns System.exit into a SecurityException so the test survives, and its empty
        // checkPermission lets every other check pass. On Java 18 and later, setSecurityManager
        // throws unless the JVM runs with -Djava.security.manager=allow.
        SecurityManager refuseExit = new SecurityManager() {
            @Override public void checkPermission(Permission permission) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        };
        System.setSecurityManager(refuseExit);
        try {
            assertThrows(SecurityException.class, () -> {
                forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // The idle sits inside the lambda so that an exit posted to the main looper is
                // caught as well as one made during the click.
                shadowOf(Looper.getMainLooper()).idle();
            });
        } finally {
            // Restored in finally so that later tests can exit normally.
            System.setSecurityManager(null);
        }
        // The download link is expected to be opened as an ACTION_VIEW intent and the activity
        // finished.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://m.vendor.example/app.apk", download.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownPackageOrAnErrorAnswerShowsNoDialog() throws Exception {
        // No line is set for the package, so the server answers isSuccessful false, and no dialog
        // at all is expected, not even terms.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(Start.awaitDialog(null));

        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes on background threads reach this handler, so the final check proves that neither
        // bad answer threw anywhere.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Both rounds answer status 500, first with no body and then with an HTML body.
            for (String body : new String[]{"", "<html>Server Error</html>"}) {
                // The server's handler is swapped for one that always fails.
                server.removeContext(VersionServer.PATH);
                server.createContext(VersionServer.PATH, exchange -> {
                    // A length of -1 tells HttpExchange that there is no body.
                    exchange.sendResponseHeaders(500, body.isEmpty() ? -1 : body.length());
                    exchange.getResponseBody().write(body.getBytes());
                    exchange.close();
                });
                Robolectric.buildActivity(MainActivity.class).setup();
                assertNull(Start.awaitDialog(null));
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void unreachableServerOffersARetryThatLoadsAndChecksAgain() throws Exception {
        // Stopping the server first makes the connection fail, which should give the error dialog
        // rather than silence.
        server.stop(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        AlertDialog failure = (AlertDialog) Start.awaitDialog(null);
        assertEquals(FAILURE, Start.title(failure));
        // The error dialog cannot be dismissed, so the user has to retry.
        assertFalse(shadowOf(failure).isCancelable());
        // Loading about:blank first means the check below proves that retry reloads the shop, not
        // that the first load is still the last one.
        webView.loadUrl("about:blank");
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog again = Start.awaitDialog(failure);
        assertEquals("https://m.vendor.example", shadowOf(webView).getLastLoadedUrl());
        assertEquals(FAILURE, Start.title(again));
    }

    @Test
    public void termsAreAskedUntilAccepted() throws Exception {
        // Version 1 with isForce true still shows no update dialog, so a forced flag alone does
        // not trigger one.
        versions.setProperty("com.vendor.shop", "1,true,https://m.vendor.example/app.apk");
        // An empty config.txt exists, yet terms are still asked, so the file must hold the
        // acceptance line and not merely exist.
        RuntimeEnvironment.getApplication().openFileOutput("config.txt", Context.MODE_PRIVATE).close();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog terms = (AlertDialog) Start.awaitDialog(null);
        assertEquals(TERMS, Start.title(terms));
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try (BufferedReader config = new BufferedReader(new InputStreamReader(activity.openFileInput("config.txt")))) {
            // Accepting is expected to write "AcceptedTerms" as the file's first line.
            assertEquals("AcceptedTerms", config.readLine());
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        // A new activity finds that line and shows no terms dialog. Passing terms makes the wait
        // ignore the old dialog.
        assertNull(Start.awaitDialog(terms));
    }
}
