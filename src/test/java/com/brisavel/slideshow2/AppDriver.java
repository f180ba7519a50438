/*
 * Static helpers that the tests share to act on the app and inspect its results. Most actions end
 * with idle(), which runs the main looper's pending work so that the state a test reads next is
 * already settled. The photo helpers write JPEGs of one colour into album folders under the camera
 * folder, with chosen modified times. addPhotos skips the real gallery by answering the Add photos
 * request directly with paths. The remaining helpers poll a condition, check whether a file is
 * held open, and compare colours with a tolerance for JPEG loss.
 */
package com.brisavel.slideshow2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brisavel.device.StartApp;
import com.brisavel.fragments.FragmentMusic;
import com.brisavel.fragments.FragmentSelectPhotos;
import com.brisavel.gallery.GalleryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.robolectric.shadows.ShadowActivity;

/** What the tests do as a user of the app does it, on the stand-in device. */
public final class AppDriver {
    /**
     * Only static helpers; no instances.
     */
    private AppDriver() {
    }

    public static MainActivity start() {
        return StartApp.launch().get();
    }

    public static void idle() {
        // Runs every task that is due now on the main looper, including work posted by the step
        // just taken.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Moves the main looper's clock forward and runs the delayed tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the tab at the given index and returns its fragment. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T selectTab(MainActivity activity, int index, Class<T> fragmentClass) {
        activity.getSupportActionBar().getTabAt(index).select();
        // Idling lets the tab's fragment transaction finish, so that the fragment has a view to
        // match below.
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without a view, such as ones attached but not shown, are skipped; the
            // first match is returned.
            if (fragmentClass.isInstance(fragment) && fragment.getView() != null) {
                return (T) fragment;
            }
        }
        throw new AssertionError("No " + fragmentClass.getSimpleName() + " on tab " + index);
    }

    public static void click(Fragment fragment, int id) {
        // The view is looked up in the fragment's own view, so the fragment must already be shown.
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    /** Writes a photo of one colour into a folder of the device's camera folder, modified at the given time. */
    public static File writePhoto(String album, String name, int color, long modified) throws IOException {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album);
        // mkdirs' result is ignored; a folder that already exists is fine.
        folder.mkdirs();
        File file = new File(folder, name);
        // A 64 x 48 bitmap; SaveActivityTest samples its centre pixel at 32, 24.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy even at quality 100, which is why colours are compared with near.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Tests pass rising times so that photos and albums sort in a known order.
        file.setLastModified(modified);
        return file;
    }

    public static File writeFile(File file, byte[] bytes) throws IOException {
        // Parent folders are made first; the bytes need not be a valid photo, which lets a test
        // plant a broken one.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Shows the device's media scanner a file or a folder. */
    public static void scan(Context context, File file) {
        // The scan request is a broadcast carrying the file's URI; idling lets receivers handle it
        // before the caller goes on.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        idle();
    }

    /** Adds the photos through the Photos tab, as the gallery returns them. */
    public static String[] addPhotos(MainActivity activity, String... paths) {
        FragmentSelectPhotos photos = selectTab(activity, 1, FragmentSelectPhotos.class);
        click(photos, R.id.buttonAddPhotos);
        // The request that the click recorded; its intent is the one the result must answer.
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(gallery.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra(GalleryActivity.SELECTED_IMAGES, paths));
        // Clearing the recorded starts keeps this request out of a later getNextStartedActivity in
        // the test.
        shadowOf(activity).clearNextStartedActivities();
        idle();
        return paths;
    }

    /** Adds a red, a green and a blue photo, oldest first. */
    public static String[] threePhotos(MainActivity activity) throws IOException {
        // The same three photos and times as FragmentSelectPhotosTest uses, so red is the oldest
        // and blue the newest.
        return addPhotos(activity,
                writePhoto("Camera", "red.jpg", Color.RED, 1000000).getPath(),
                writePhoto("Camera", "green.jpg", Color.GREEN, 2000000).getPath(),
                writePhoto("Camera", "blue.jpg", Color.BLUE, 3000000).getPath());
    }

    /** Taps a bundled track on the Music tab. */
    public static void chooseTrack(MainActivity activity, int track) {
        // The track's raw resource id is also the id of its view on the Music tab.
        selectTab(activity, 2, FragmentMusic.class).getView().findViewById(track).performClick();
        idle();
    }

    /** Whether this process holds the file open, as Linux lists its open files. */
    public static boolean isOpen(File file) throws IOException {
        // The canonical path is compared because the descriptor links name the resolved file.
        Path path = file.getCanonicalFile().toPath();
        try (DirectoryStream<Path> open = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : open) {
                try {
                    // A descriptor closed between listing and reading throws, and is skipped as
                    // not this file.
                    if (Files.readSymbolicLink(fd).equals(path)) return true;
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return false;
    }

    public static boolean isShown(View view) {
        // Only VISIBLE counts; INVISIBLE and GONE are both not shown.
        return view.getVisibility() == View.VISIBLE;
    }

    /** Waits, letting the main looper run, until the condition holds. */
    public static void await(String what, java.util.function.BooleanSupplier condition) {
        // A 30-second deadline from now.
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked first, so one that already holds returns without idling.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            idle();
            try {
                // The short sleep gives background threads time to make progress between looper
                // runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    public static boolean near(int color, int expected) {
        // Each of red, green and blue must differ by at most 11, and alpha is ignored; for
        // example, 0xFFF40000 is near Color.RED with a red difference of 11.
        return Math.abs(Color.red(color) - Color.red(expected)) < 12 && Math.abs(Color.green(color) - Color.green(expected)) < 12
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 12;
    }
}
