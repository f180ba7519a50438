/*
 * Lists videos from the media store whose paths contain the app name, newest first, and lets the
 * user play, share or delete each one. onActivityCreated opens the cursor, and MediaCursorAdapter
 * binds each row, storing the video's path and id as view tags that the click handlers read back.
 * Thumbnails load off the UI thread. loadBitmap puts an AsyncDrawable pointing to its
 * BitmapWorkerTask into the ImageView, and the task sets its bitmap only if the view still holds
 * that drawable. Deleting a video runs the query again and swaps in the fresh cursor.
 */
package com.brisavel.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brisavel.slideshow2.MainActivity;
import com.brisavel.slideshow2.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class FragmentOutput extends  ListFragment {
	
	private MainActivity mainActivity;
	private MediaCursorAdapter mediaAdapter = null;
	private String currentFile = "";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mainActivity = (MainActivity)getActivity();
		
        setEmptyText(getString(R.string.output_empty));

        Cursor cursor = createCursor();
        
        // A null cursor leaves the list without an adapter, so only the empty text set above
        // shows.
        if (cursor != null) {
            cursor.moveToFirst();
            mediaAdapter = new MediaCursorAdapter(mainActivity, R.layout.output_listitem, cursor);
            setListAdapter(mediaAdapter);
        }
	}
	
	/**
    * Queries the media store for videos whose path contains the app name, newest first.
    */
   private Cursor createCursor() {
    	String selection = MediaStore.Video.Media.DATA + " like ?";
    	// The app name is bound as an argument wrapped in % wildcards. For example, a name Foo
    	// gives %Foo%, which matches any path containing Foo.
    	String[] selectionArgs = new String[] { "%" + getString(com.cmcm.adsdk.R.string.app_name) + "%" }; 

    	// A null projection returns every column, including DATA and _ID, which bindView reads.
    	Cursor cursor = mainActivity.getContentResolver().query(
		        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
		        null,
		        selection, 
		        selectionArgs,
		        MediaStore.Video.Media.DATE_ADDED + " DESC");
    	
    	return cursor;
   }
    
	@Override
	public void onListItemClick(ListView list, View view, int position, long rowId) {
		super.onListItemClick(list, view, position, rowId);
		
        // The tag is the file path that bindView stored for this row.
        String path = (String)view.getTag();
		
		currentFile = path;
		startPlay(path);
	}
	
    @Override
    public void onDestroy() { 
        super.onDestroy();
    }

    /**
     * Closes the cursor that onActivityCreated opened for this view; the next view opens its own.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaAdapter != null) mediaAdapter.changeCursor(null);
    }
	
	private void startPlay(String path) {
		Intent newIntent = new Intent();
		newIntent.setAction(android.content.Intent.ACTION_VIEW);
	    
	    File file = new File(path);
	    // A listed row can outlive its file. A missing file gets a toast that shows only the part
	    // after the last slash.
	    if( file.exists() ) {
		    newIntent.setDataAndType(Uri.fromFile(file), "video/*");
		    startActivity(newIntent);
	    } else {
	    	mainActivity.showToast(mainActivity.getString(R.string.could_not_open_video, path.substring( path.lastIndexOf("/")+1 )));
	    }
	}
	
	/**
	 * Row adapter whose bindView fills each row by hand, reading cursor columns by name.
	 */
	private class MediaCursorAdapter extends SimpleCursorAdapter {
		// Constructor
        public MediaCursorAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c, new String[]{MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.DURATION}, 
            					new int[]{R.id.video_displayname, R.id.video_date});
        }
		
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView textViewDate = (TextView) view.findViewById(R.id.video_date);
			TextView textViewDisplayName = (TextView) view.findViewById(R.id.video_displayname);
			textViewDisplayName.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
			
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

			File m_MediaFile = new File(path);
			// The date shown is the file's modification time. File.lastModified returns 0 for a
			// missing file, so such a row shows the epoch.
			long timeStamp = m_MediaFile.lastModified();
			String display_datetime = DateUtils.formatDateTime(mainActivity, timeStamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
			textViewDate.setText(display_datetime);
			
			ImageView imageView = (ImageView) view.findViewById(R.id.video_thumbnail);
			loadBitmap(path, imageView);
			view.setTag(path);

			// click on remove image
			ImageView removeView = (ImageView) view.findViewById(R.id.video_remove);
			// Rows are recycled, so tags and listeners are reset on every bind. The handlers read
			// the tags at click time and therefore act on the row's current video.
			removeView.setTag(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
			removeView.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(final View v) {
			        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                switch (which){
			                case DialogInterface.BUTTON_POSITIVE:
			                	// The path comes from the sibling share icon, so both icons must
			                	// have the same parent view.
			                	ImageView localImageView = (ImageView) ((View) v.getParent()).findViewById(R.id.video_share);
			                	String selectedVideoPath = (String)localImageView.getTag();

			        			Integer idToRemove = (Integer)v.getTag();
			                    // A path starting with the external storage directory has index 0
			                    // and is removed from the external table. For example,
			                    // /storage/emulated/0/Movies/a.mp4 matches when that directory is
			                    // /storage/emulated/0. Any other path is removed from the internal
			                    // table.
			                    if(selectedVideoPath.indexOf(Environment.getExternalStorageDirectory().getPath())==0) {
				                    mainActivity.getContentResolver().delete(
		                    			MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
		                    			MediaStore.Video.Media._ID + "=" + idToRemove, null);
			                    } else {
				            		mainActivity.getContentResolver().delete(
		                    			MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                            			MediaStore.Video.Media._ID + "=" + idToRemove, null);
			                    }
			                    File fileToRemove = new File(selectedVideoPath);
	        			        fileToRemove.delete();
                            	
                                // A fresh query replaces the adapter's cursor so the deleted row
                                // disappears; changeCursor closes the old one.
                                Cursor cursor = createCursor();
                                
                                if (cursor != null) {
            	                    cursor.moveToFirst();
            	                    mediaAdapter.changeCursor(cursor);
	                            }                            	
			                    break;
			                case DialogInterface.BUTTON_NEGATIVE:
			                    //No button clicked
			                    break;
			                }
			            }
			        };

			        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			        builder.setMessage(getString(R.string.are_you_sure_video))
			        	.setPositiveButton(getString(android.R.string.yes), dialogClickListener)
			            .setNegativeButton(getString(android.R.string.no), dialogClickListener).show();			        
			    }
			});  
			
			// click on share image
			ImageView shareView = (ImageView) view.findViewById(R.id.video_share);
			shareView.setTag(path);
			shareView.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(final View v) {
			    	final String path = (String)v.getTag();
		            final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		            final Uri screenshotUri = Uri.fromFile(new File(path));
	
		            // Sends the file URI as EXTRA_STREAM with a fixed video/mp4 type, through a
		            // chooser.
		            sharingIntent.setType("video/mp4");
		            sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
		            startActivity(Intent.createChooser(sharingIntent, "Share video using"));
			    }
			});
			
        }
		
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            final View view = layoutInflater.inflate(R.layout.output_listitem, parent, false);
            bindView(view, context, cursor);
            return view;
        }
		
	}
	
    /**
     * A new task starts only when cancelPotentialWork allows it. The bitmap-less AsyncDrawable
     * links the view to its task before the task runs.
     */
    public void loadBitmap(String path, ImageView imageView) {
        if (cancelPotentialWork(path, imageView)) {
	        final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
	        final AsyncDrawable asyncDrawable =
	                new AsyncDrawable(mainActivity.getResources(), null, task);
	        imageView.setImageDrawable(asyncDrawable);
	        task.execute(path);
	    }
    }
	
	/**
	 * Placeholder that records which task owns an ImageView. The weak reference keeps the drawable
	 * from holding the task alive.
	 */
	static class AsyncDrawable extends BitmapDrawable {
	    private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;
 
	    public AsyncDrawable(Resources res, Bitmap bitmap,
	            BitmapWorkerTask bitmapWorkerTask) {
	        super(res, bitmap);
	        bitmapWorkerTaskReference =
	            new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
	    }
 
	    public BitmapWorkerTask getBitmapWorkerTask() {
	        return bitmapWorkerTaskReference.get();
	    }
	}	
	
	/**
	 * Returns a task only while the view shows an AsyncDrawable. After setImageBitmap the drawable
	 * is a plain BitmapDrawable, so this returns null.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
	   if (imageView != null) {
	       final Drawable drawable = imageView.getDrawable();
	       if (drawable instanceof AsyncDrawable) {
	           final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	           return asyncDrawable.getBitmapWorkerTask();
	       }
	    }
	    return null;
	}
	
	/**
	 * Returns true when a new task should start: either no task is attached, or the attached
	 * task's path is null or different and that task has been cancelled with interruption. A task
	 * for the same path gives false.
	 */
	public static boolean cancelPotentialWork(String path, ImageView imageView) {
	    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
 
	    if (bitmapWorkerTask != null) {
	        final String bitmapData = bitmapWorkerTask.path;
	        if (bitmapData == null || !bitmapData.equals(path)) {
	            bitmapWorkerTask.cancel(true);
	        } else {
	            // The same work is already in progress
	            return false;
	        }
	    }
	    // No task associated with the ImageView, or an existing task was
	    // cancelled
	    return true;
	}
	
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	    /**
	     * Weak, so a pending task does not keep a discarded row's view alive.
	     */
	    private final WeakReference<ImageView> viewReference;
	    private String path = null; 
 
	    public BitmapWorkerTask(ImageView imageView) {
	        viewReference = new WeakReference<ImageView>(imageView);
	    }
	    
	    @Override
	    // Create the video thumbnail in background.
	    protected Bitmap doInBackground(String... paths) {
	        // ThumbnailUtils returns null when it cannot get a frame, and onPostExecute skips a
	        // null bitmap.
	        Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(paths[0], MediaStore.Images.Thumbnails.MICRO_KIND);
	        return bmThumbnail;
	    }
	        
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {                	
	        // A cancelled task drops its result even if decoding finished.
	        if (isCancelled()) {
	            bitmap = null;
	        }
	
	        if (viewReference != null && bitmap != null) {
	            final ImageView imageView = viewReference.get();
	            final BitmapWorkerTask bitmapWorkerTask =
	                    getBitmapWorkerTask(imageView);
	            // Sets the bitmap only if the view still holds this task's placeholder, so a
	            // recycled row bound to another video keeps its own thumbnail.
	            if (this == bitmapWorkerTask && imageView != null) {
	            	// Fades the thumbnail in from transparent over 500 ms.
	            	Animation fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
	            	fadeInAnim.setDuration(500);
	                imageView.setAnimation(fadeInAnim);
	                imageView.animate();
	                imageView.setImageBitmap(bitmap);
	            }
	        }
	    }
	}
}
