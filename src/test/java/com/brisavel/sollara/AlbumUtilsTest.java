/*
 * Checks that AlbumUtils.getOrientation turns a photo's EXIF orientation tag into degrees. A fresh
 * photo reads 0, each rotation tag written reads as its angle, and a path with no file reads 0.
 */
package com.brisavel.sollara;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.media.ExifInterface;

import com.brisavel.slideshow2.AppDriver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumUtilsTest {

    @Test
    public void theExifOrientationGivesTheRotationInDegrees() throws Exception {
        String photo = AppDriver.writePhoto("Camera", "turned.jpg", Color.RED, 1000000).getPath();
        assertEquals(0, AlbumUtils.getOrientation(photo));
        // The last pair writes the normal tag back over the 270 one, so a return to 0 is checked
        // too.
        int[][] rotations = { { ExifInterface.ORIENTATION_ROTATE_90, 90 }, { ExifInterface.ORIENTATION_ROTATE_180, 180 },
                { ExifInterface.ORIENTATION_ROTATE_270, 270 }, { ExifInterface.ORIENTATION_NORMAL, 0 } };
        for (int[] rotation : rotations) {
            // Each pass opens the file again to write over the tag the previous pass saved.
            ExifInterface exif = new ExifInterface(photo);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(rotation[0]));
            exif.saveAttributes();
            assertEquals(rotation[1], AlbumUtils.getOrientation(photo));
        }
        assertEquals(0, AlbumUtils.getOrientation(new File(photo).getParent() + "/missing.jpg"));
    }
}
