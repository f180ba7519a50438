/*
 * loadGalleryPhotosAlbums starts a new thread that runs queryAlbums and posts the result to the
 * main looper, where the listener receives it. queryAlbums groups media-store images by bucket id
 * in a LinkedHashMap. Because rows arrive newest first, albums come out ordered by their newest
 * photo, and the first photo seen in each album becomes its cover. Every call starts its own
 * thread, and nothing cancels a load that is already running.
 */
package com.brisavel.gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads the photo albums of the media store off the main thread, newest photo first, and hands
 * them to the OnLoadGalleryListener on the main thread. Each album's cover is its newest photo.
 */
public class ImageController {

    public interface OnLoadGalleryListener {
        void OnLoadGallery(ArrayList<AlbumEntry> albumList);
    }

    public static class PhotoEntry {
        public int imageId;
        public String path;

        public PhotoEntry(int imageId, String path) {
            this.imageId = imageId;
            this.path = path;
        }
    }

    /**
     * photos also holds the cover, as its first element.
     */
    public static class AlbumEntry {
        public String bucketName;
        public PhotoEntry coverPhoto;
        public ArrayList<PhotoEntry> photos = new ArrayList<PhotoEntry>();

        public AlbumEntry(String bucketName, PhotoEntry coverPhoto) {
            this.bucketName = bucketName;
            this.coverPhoto = coverPhoto;
        }
    }

    private final Context context;
    private OnLoadGalleryListener onLoadGalleryListener;

    public ImageController(Context context) {
        this.context = context;
    }

    public void setOnLoadGalleryListener(OnLoadGalleryListener listener) {
        onLoadGalleryListener = listener;
    }

    public void loadGalleryPhotosAlbums() {
        // Created on the calling thread but bound to the main looper, so the callback runs on the
        // UI thread whichever thread calls this method.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final ArrayList<AlbumEntry> albumList = queryAlbums();
                handler.post(new Runnable() {
                    public void run() {
                        // The listener is read only when the posted runnable runs, so a listener
                        // set after the load starts still gets the result; a null listener drops
                        // it.
                        if (onLoadGalleryListener != null)
                            onLoadGalleryListener.OnLoadGallery(albumList);
                    }
                });
            }
        }).start();
    }

    private ArrayList<AlbumEntry> queryAlbums() {
        // Keeps insertion order. For example, rows A1 (Camera), B1 (Screens), A2 (Camera) give
        // [Camera{cover A1, photos A1, A2}, Screens{B1}].
        LinkedHashMap<String, AlbumEntry> albums = new LinkedHashMap<String, AlbumEntry>();
        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor yields an empty list rather than an error.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Indexes 0 to 3 follow the projection: id, bucket id, bucket name, data path.
                PhotoEntry photo = new PhotoEntry(cursor.getInt(0), cursor.getString(3));
                AlbumEntry album = albums.get(cursor.getString(1));
                if (album == null) {
                    album = new AlbumEntry(cursor.getString(2), photo);
                    albums.put(cursor.getString(1), album);
                }
                album.photos.add(photo);
            }
            cursor.close();
        }
        return new ArrayList<AlbumEntry>(albums.values());
    }
}
