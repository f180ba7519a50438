/*
 * Robolectric tests of the Photos tab and the gallery it opens for a result. Each test first
 * writes photos into two albums and scans them, taps Add photos, and builds GalleryActivity from
 * the recorded request intent. After picking photos, the test hands the gallery's result intent
 * back to MainActivity through the shadow. It then checks the kept list through
 * FragmentSelectPhotos.getPhotoPath. The shared fields carry the photo paths and the gallery's
 * controller from the helpers into the test bodies, so startWithAlbums and openGallery must run
 * before they are read.
 */
package com.brisavel.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.brisavel.gallery.GalleryActivity;
import com.brisavel.slideshow2.AppDriver;
import com.brisavel.slideshow2.MainActivity;
import com.brisavel.slideshow2.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FragmentSelectPhotosTest {
    /**
     * Paths of the three Camera photos, set by startWithAlbums and compared against the kept list;
     * they are null until it runs.
     */
    String red, green, blue;
    /**
     * Set by openGallery so a test can later drive the gallery through pause, stop and destroy.
     */
    ActivityController<GalleryActivity> galleryController;

    /** Two albums: Camera with three photos, and Trip, whose one photo is the newest. */
    private MainActivity startWithAlbums() throws Exception {
        // The modified times rise from red to green to blue to the Trip photo, and that order is
        // what makes Trip's album the newest.
        red = AppDriver.writePhoto("Camera", "red.jpg", Color.RED, 1000000).getPath();
        green = AppDriver.writePhoto("Camera", "green.jpg", Color.GREEN, 2000000).getPath();
        blue = AppDriver.writePhoto("Camera", "blue.jpg", Color.BLUE, 3000000).getPath();
        // Its path is not kept because no test keeps this photo in the final list.
        AppDriver.writePhoto("Trip", "sea.jpg", Color.CYAN, 4000000);
        MainActivity activity = AppDriver.start();
        // Scanning the whole camera folder indexes both album folders before the gallery looks for
        // albums.
        AppDriver.scan(activity, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        return activity;
    }

    /**
     * The one-element array is an out-parameter: it hands the caller the recorded request, whose
     * intent must be passed back to receiveResult with the gallery's answer.
     */
    private GalleryActivity openGallery(MainActivity activity, FragmentSelectPhotos photos, ShadowActivity.IntentForResult[] started) {
        AppDriver.click(photos, R.id.buttonAddPhotos);
        // This takes the activity-for-result request that the Add photos click recorded, so it can
        // be checked and reused.
        started[0] = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), started[0].intent.getComponent().getClassName());
        // The gallery is built from the very intent MainActivity sent, so it sees the same extras
        // as a real start would.
        galleryController = Robolectric.buildActivity(GalleryActivity.class, started[0].intent).setup();
        final GalleryActivity gallery = galleryController.get();
        // The album grid's adapter arrives after setup, so this polls, running the main looper
        // between checks, for up to 30 seconds.
        AppDriver.await("the albums", () -> ((GridView) gallery.findViewById(R.id.gridView)).getAdapter() != null);
        return gallery;
    }

    /**
     * Builds a tile for the position with the adapter and clicks it as the grid's item at that
     * position, using the position as the id too, then lets the click's posted work run.
     */
    private static void tap(GalleryActivity gallery, int position) {
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        View tile = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(tile, position, position);
        AppDriver.idle();
    }

    /**
     * The kept list is read back from what the app stores for the activity, not from the list
     * view.
     */
    private static String[] kept(MainActivity activity) {
        return FragmentSelectPhotos.getPhotoPath(activity);
    }

    @Test
    public void photosAreAddedFromTheGalleryReorderedRemovedAndCleared() throws Exception {
        MainActivity activity = startWithAlbums();
        FragmentSelectPhotos photos = AppDriver.selectTab(activity, 1, FragmentSelectPhotos.class);
        // With nothing kept yet, the list's layout is hidden.
        assertFalse(AppDriver.isShown(photos.relativeLayoutList));

        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        GalleryActivity gallery = openGallery(activity, photos, started);
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        // Two entries, one per album folder.
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 is Camera, because Trip, holding the newest photo, comes first.
        tap(gallery, 1);
        assertEquals("Camera", gallery.getSupportActionBar().getTitle().toString());
        // The expected result red, blue, green shows that tap order is kept; with the album
        // listing newest first, position 2 is red, 0 is blue and 1 is green.
        tap(gallery, 2);
        tap(gallery, 0);
        tap(gallery, 1);
        // The add item's title counts the current selection.
        assertEquals("Add 3", shadowOf(gallery).getOptionsMenu().findItem(R.id.gallery_menu_add).getTitle().toString());
        shadowOf(gallery).clickMenuItem(R.id.gallery_menu_add);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The original request intent goes back with the gallery's own result intent, as the
        // system would deliver it.
        shadowOf(activity).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        AppDriver.idle();

        assertArrayEquals(new String[] { red, blue, green }, kept(activity));
        DragSortListView list = (DragSortListView) photos.getView().findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(AppDriver.isShown(photos.relativeLayoutList));

        // Moving the last item to the front turns red, blue, green into green, red, blue, and the
        // stored list follows at once.
        list.moveItem(2, 0);
        assertArrayEquals(new String[] { green, red, blue }, kept(activity));
        // Removing position 1 drops red; advancing the looper's clock by a second lets the
        // removal's delayed work run before the stored list is read.
        list.removeItem(1);
        AppDriver.idleFor(1000);
        assertArrayEquals(new String[] { green, blue }, kept(activity));

        // Clearing empties the stored list and hides both the list's layout and the clear button.
        AppDriver.click(photos, R.id.buttonClearList);
        assertEquals(0, kept(activity).length);
        assertFalse(AppDriver.isShown(photos.relativeLayoutList));
        assertFalse(AppDriver.isShown(photos.buttonClear));
    }

    @Test
    public void upLeavesTheAlbumAndBackCancelsWithTheListUnchanged() throws Exception {
        // Snapshot of the threads alive before the app starts, so that only threads started by
        // this test are waited on later.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        MainActivity activity = startWithAlbums();
        // Red is kept before the gallery opens, so the test can show that a cancelled gallery
        // leaves it alone.
        AppDriver.addPhotos(activity, red);
        FragmentSelectPhotos photos = AppDriver.selectTab(activity, 1, FragmentSelectPhotos.class);

        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        GalleryActivity gallery = openGallery(activity, photos, started);
        // The first tap opens the first album and the second selects its first photo, which the
        // cancel must then discard.
        tap(gallery, 0);
        tap(gallery, 0);
        // android.R.id.home is the up button; it goes back from the album to the album list
        // without finishing the gallery.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        assertFalse(gallery.isFinishing());
        // The grid again shows the two albums.
        assertEquals(2, ((GridView) gallery.findViewById(R.id.gridView)).getAdapter().getCount());

        // Back from the album list finishes the gallery as cancelled.
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
        shadowOf(activity).receiveResult(started[0].intent, Activity.RESULT_CANCELED, shadowOf(gallery).getResultIntent());
        AppDriver.idle();
        // The selection made in the gallery is dropped and the earlier list stays.
        assertArrayEquals(new String[] { red }, kept(activity));

        // The thumbnails' decode threads end with the gallery.
        galleryController.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // New threads with the executor's default name prefix and minimum priority are taken
            // as the decoders; each gets up to five seconds to end.
            if (!earlier.contains(thread) && thread.getName().startsWith("pool-") && thread.getPriority() == Thread.MIN_PRIORITY) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }
}
