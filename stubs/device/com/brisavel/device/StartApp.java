/*
 * The start (stubs/): launches MainActivity on the Robolectric stand-in device as a user meets it,
 * prints Update's "update app" prompt and passes it with its cancel button, prints the tab titles
 * and saves a picture of the screen to target/start.png. Run it with: mvn -q test -Dtest=StartApp
 * launch() is the same start for the job tests.
 */
package com.brisavel.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.brisavel.slideshow2.MainActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        ActionBar bar = activity.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            System.out.println(bar.getTabAt(i).getText());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
    }

    /** Starts MainActivity and cancels the update prompt that its fetch of the ad config ends in. */
    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog prompt = awaitDialog(controller.get().getString(com.sollara.R.string.updateAppTitle));
        System.out.println(shadowOf(prompt).getTitle() + ": " + shadowOf(prompt).getMessage());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Waits for the work of background threads to show a dialog with the given title, and returns it. */
    public static AlertDialog awaitDialog(CharSequence title) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString())) {
                    return (AlertDialog) dialog;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No dialog \"" + title + "\" showed");
    }
}
