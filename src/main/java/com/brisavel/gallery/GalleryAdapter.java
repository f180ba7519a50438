/*
 * Supplies the gallery grid in two modes: album covers when selectedAlbum is null, otherwise the
 * photos of that album; getCount and getView both switch on this field. Selected photos are kept
 * as paths in the order they were picked. getView draws the check overlay from that list, and
 * getSelectedArray exports it. Thumbnails load off the UI thread. loadBitmap puts an AsyncDrawable
 * on the row's ImageView that points to a BitmapWorkerRunnable, then submits that runnable to the
 * pool. The worker tries the MediaStore mini thumbnail, then a subsampled file decode, and posts
 * the result back with view.post. The drawable-to-task link lets cancelPotentialWork and the
 * posted step detect rows that were recycled to another image.
 */
package com.brisavel.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class GalleryAdapter extends ArrayAdapter<ImageController.AlbumEntry> {

	/**
	 * These values are set as row view ids so the click handler can tell album rows from photo
	 * rows.
	 */
	public static int ALBUM = 0, PHOTO = 1;
	private Context context;
	private ArrayList<ImageController.AlbumEntry> data = new ArrayList<ImageController.AlbumEntry>();
    private ArrayList<String> selectedPhotos = new ArrayList<String>();
	/**
	 * Public so the activity can switch modes by setting these fields and calling
	 * notifyDataSetChanged.
	 */
	public ImageController.AlbumEntry selectedAlbum = null;
    public int selectedAlbumPosition = -1;

    /**
     * Up to five decode threads run at minimum priority. GalleryActivity shuts the pool down when
     * it is destroyed.
     */
    ExecutorService service = Executors.newFixedThreadPool(5, new BitmapThreadFactory());

	public GalleryAdapter(Context context, ArrayList<ImageController.AlbumEntry> data, String[] savedSelected, int savedPosition) {
		super(context, R.layout.gallery_row_grid, data);
		this.context = context;
		this.data = data;
        this.selectedAlbumPosition = savedPosition;

        // selectedAlbum is set only when savedPosition indexes into data; for example, position 3
        // with two albums leaves album-list mode.
        if(this.selectedAlbumPosition >= 0 && data != null && data.size() > savedPosition)
            this.selectedAlbum = data.get(savedPosition);

        // Restored paths are appended as given, duplicates included.
        if(savedSelected != null)
            this.selectedPhotos.addAll(Arrays.asList(savedSelected));
	}

	@Override
	public int getCount() {
		// In photo mode, the row count is the open album's photos; otherwise it is the album list
		// held by ArrayAdapter.
		return selectedAlbum != null ? selectedAlbum.photos.size() : super.getCount();
	}

    /**
     * Returns -1 in album mode, for a photo without a path, or when the path is not selected.
     * position must be valid for the open album.
     */
    public int getSelectedIndexPath(int position){
        if(selectedAlbum != null){
            ImageController.PhotoEntry entry = selectedAlbum.photos.get(position);
            if(entry.path != null){
                return selectedPhotos.indexOf(entry.path);
            }
        }
        return -1;
    }

    /**
     * Appends without a duplicate check; the activity calls it only after getSelectedIndexPath
     * returned -1.
     */
    public boolean addSelectedPath(int position){
        if(selectedAlbum != null){
            ImageController.PhotoEntry entry = selectedAlbum.photos.get(position);
            if(entry.path != null){
                selectedPhotos.add(entry.path);
                return true;
            }
        }

        return false;
    }

    /**
     * index is a position in the selection list, and an out-of-range value is ignored.
     */
    public void removeSelectedPath(int index){
        if(index >= 0 && selectedPhotos.size() > index){
            selectedPhotos.remove(index);
        }
    }

    public int getSelectedCount(){
        return selectedPhotos.size();
    }

    public String[] getSelectedArray(){
        return selectedPhotos.toArray(new String[selectedPhotos.size()]);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		// Rows are inflated once, and recycled rows reuse their holder from the tag.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(R.layout.gallery_row_grid, parent, false);

			holder = new ViewHolder();
			holder.imageTitle = (TextView) row.findViewById(R.id.text);
			holder.image = (ImageView) row.findViewById(R.id.image);
            holder.selected = row.findViewById(R.id.selected);
            holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

        ImageController.AlbumEntry albumEntry;
        ImageController.PhotoEntry photoEntry;

        if (selectedAlbum != null) {
			
			albumEntry = selectedAlbum;
			photoEntry = selectedAlbum.photos.get(position);

			holder.imageTitle.setVisibility(View.GONE);
			row.setId(PHOTO);

            // A linear search of the selection decides whether the overlay shows.
            if(selectedPhotos.indexOf(photoEntry.path) >= 0){
                holder.selected.setVisibility(View.VISIBLE);
            } else {
                holder.selected.setVisibility(View.INVISIBLE);
            }
			
		} else {

			// In album mode each row shows its album's cover photo and name.
			albumEntry = data.get(position);
			photoEntry = albumEntry.coverPhoto;
			
			holder.imageTitle.setVisibility(View.VISIBLE);
			row.setId(ALBUM);
            holder.selected.setVisibility(View.INVISIBLE);
        }

		// Set before loadBitmap because the worker's constructor copies imageId from the holder.
		holder.imageId = photoEntry.imageId;
		holder.imageTitle.setText(albumEntry.bucketName);
		// Clearing the image keeps a recycled row from showing its old bitmap; rows without a path
		// stay empty.
		holder.image.setImageDrawable(null);

        if(photoEntry.path != null){
            loadBitmap(photoEntry.imageId, photoEntry.path, row);
        }

		return row;
	}

    static class ViewHolder {
		ImageView image;
		ProgressBar progressBar;
		TextView imageTitle;
		View selected;
		int imageId;
	}

    /**
     * Picks the smaller of the two rounded ratios. For example, 4000x3000 against 200x200 gives a
     * height ratio of 15 and a width ratio of 20, so the result is 15.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;

        // Calculate ratios of height and width to requested height and width
        if (height > reqHeight || width > reqWidth) {
            // Use the smaller of the two rounded ratios.
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // Rounding can reach 0: 300x50 against 200x200 gives round(0.25)=0 against round(1.5)=2,
        // so 0 is raised to 1.
        if (inSampleSize < 1)
            inSampleSize = 1;

        return inSampleSize;
    }

    public void loadBitmap(int imageId, String path, View view) {

        ViewHolder holder = (ViewHolder) view.getTag();
        ProgressBar progressBar = holder.progressBar;
        progressBar.setVisibility(View.VISIBLE);

        ImageView imageView = holder.image;
        // A new task is created only if the view is not already loading this same imageId.
        if (cancelPotentialWork(imageId, imageView)) {
            final BitmapWorkerRunnable task = new BitmapWorkerRunnable(view, path);
            // The placeholder has no bitmap and only carries the task reference that later checks
            // read.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), null, task);
            imageView.setImageDrawable(asyncDrawable);
            service.submit(task);
        }
    }

    private static BitmapWorkerRunnable getBitmapWorkerRunnable(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerRunnable();
            }
        }
        return null;
    }

    /**
     * Returns false only when the ImageView's current task has the same nonzero imageId. Otherwise
     * it sets the old task's cancel flag, which the worker checks itself; the thread is not
     * interrupted.
     */
    public static boolean cancelPotentialWork(int data, ImageView imageView) {
        boolean result = true;
        final BitmapWorkerRunnable bitmapWorkerTask = getBitmapWorkerRunnable(imageView);

        if (bitmapWorkerTask != null) {
            final int bitmapData = bitmapWorkerTask.imageId;
            if (bitmapData == 0 || bitmapData != data) {
                bitmapWorkerTask.cancel = true;
            } else {
                // The same work is already in progress.
                result = false;
            }
        }
        return result;
    }

    /**
     * Runs on the UI thread through view.post. enabled is true only when the ImageView still
     * points at the posting task.
     */
    class PostBitmapWorkerRunnable implements Runnable {

        final View view;
        final ImageView imageView;
        final Bitmap image;
        final boolean enabled;

        PostBitmapWorkerRunnable(View _view, ImageView _imageView, Bitmap _image, boolean _enabled) {
            view = _view;
            image = _image;
            enabled = _enabled;
            imageView = _imageView;
        }

        public void run() {
            if (image != null && enabled) {
                if (imageView != null) {
                    // The image fades in over 200 ms.
                    Animation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(200);
                    imageView.setAnimation(anim);
                    imageView.setImageBitmap(image);
                }
            }

            // A newer task of a recycled row is still loading: its progress bar stays.
            if (enabled || getBitmapWorkerRunnable(imageView) == null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.progressBar.setVisibility(View.GONE);
            }
        }
    }

    class BitmapWorkerRunnable implements Runnable {

        /**
         * The weak reference lets a discarded row be collected; run then recycles any bitmap it
         * made.
         */
        private final WeakReference<View> viewReference;
        private final String path;
        private int imageId = 0;
        public boolean cancel = false;

        public BitmapWorkerRunnable(View view, String _path) {
            this.viewReference = new WeakReference<View>(view);
            ViewHolder holder = (ViewHolder) view.getTag();
            this.imageId = holder.imageId;

            this.path = _path;
        }

        public void run() {

            // Load the bitmap
            Bitmap image = null;

            // cancel is checked before loading and again after it, so work cancelled mid-decode is
            // thrown away.
            if (!cancel) {
				image = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);

                if(image == null){
                    File cacheFileFinal = new File(path);
                    boolean exist = cacheFileFinal.exists();
                    if(exist) {

                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // The bounds-only pass reads the file's dimensions without allocating
                        // pixels, which calculateInSampleSize needs.
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(cacheFileFinal.getAbsolutePath(), opts);

                        int requestedSize = context.getResources().getDimensionPixelSize(R.dimen.gallery_thumb_size);

                        opts.inJustDecodeBounds = false;
                        opts.inSampleSize = calculateInSampleSize(opts, requestedSize, requestedSize);

                        FileInputStream is = null;
                        try {
                            is = new FileInputStream(cacheFileFinal);
                            // Any decode or stream exception leaves image null, and the stream is
                            // then closed quietly.
                            image = BitmapFactory.decodeStream(is, null, opts);
                            is.close();
                        } catch (Exception e) {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException ioe) {
                                }
                            }
                        }
                    }
                }
            }

            if (cancel) {
                if(image != null) {
                    // The bitmap is recycled as soon as the work is known to be cancelled, since
                    // nothing will show it.
                    image.recycle();
                }
                image = null;
            }

            final View view = viewReference.get();
            if(view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();

                final ImageView imageView = holder.image;
                final BitmapWorkerRunnable bitmapWorkerTask = getBitmapWorkerRunnable(imageView);

                // The bitmap is shown only if the ImageView still points at this task, so a row
                // recycled to another photo never gets a stale image. The progress bar is hidden
                // unless a newer task of the row is loading.
                PostBitmapWorkerRunnable post = new PostBitmapWorkerRunnable(view, imageView, image, this == bitmapWorkerTask);
                view.post(post);
            } else {
                if(image != null) {
                    image.recycle();
                }
            }
        }
    }

    /**
     * Threads get a pool-and-thread name, are made non-daemon, and run at minimum priority.
     * poolNumber is static, so each factory gets its own name prefix.
     */
    static class BitmapThreadFactory implements ThreadFactory {
        static final AtomicInteger poolNumber = new AtomicInteger(1);
        final ThreadGroup group;
        final AtomicInteger threadNumber = new AtomicInteger(1);
        final String namePrefix;

        BitmapThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null)? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = "pool-" + poolNumber.getAndIncrement() + "-thread-";
        }

        public Thread newThread(Runnable r) {
            // A stack size of 0 makes Thread use its default.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.MIN_PRIORITY)
                t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    }

    /**
     * A bitmap-less placeholder that holds its worker by a weak reference, so the drawable does
     * not keep the task alive.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerRunnable> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerRunnable bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerRunnable>(bitmapWorkerTask);
        }

        public BitmapWorkerRunnable getBitmapWorkerRunnable() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
