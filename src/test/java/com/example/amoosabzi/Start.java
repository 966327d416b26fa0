/*
 * Launches MainActivity under Robolectric and prints the WebView's last loaded URL. If a dialog
 * appears within about five seconds, it also prints the dialog's title, its message and the labels
 * of its visible positive and negative buttons. VersionTest reuses the two static helpers:
 * awaitDialog to wait for the next dialog and title to read its heading.
 */
package com.example.amoosabzi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app: MainActivity under Robolectric, and prints what its screen shows.
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        System.out.println("WebView: " + shadowOf(webView).getLastLoadedUrl());
        // Passing null as previous accepts any dialog that is showing.
        Dialog dialog = awaitDialog(null);
        if (dialog != null) {
            System.out.println("Dialog: " + title(dialog));
            System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                // AppCompat's AlertDialog leaves a button with no text GONE, so only the buttons
                // the dialog configured are printed.
                if (button.getVisibility() == Button.VISIBLE)
                    System.out.println("[" + button.getText() + "]");
            }
        }
    }

    static CharSequence title(Dialog dialog) {
        // A dialog without AppCompat's alertTitle view returns null from findViewById, and this
        // line then throws a NullPointerException.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText();
    }

    /** Runs the main looper for up to five seconds until a dialog other than previous shows. */
    static Dialog awaitDialog(Dialog previous) throws InterruptedException {
        // 100 rounds with a 50 ms sleep make the five seconds. The sleep gives background threads,
        // such as a network call, time to post their results to the main looper for the next idle.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Comparing against previous lets a caller wait for a new dialog while an earlier one
            // is still the latest or still showing.
            if (dialog != null && dialog != previous && dialog.isShowing())
                return dialog;
            Thread.sleep(50);
        }
        return null;
    }
}
