/*
 * Shows the device's photo albums in a grid, lets the user open one and toggle photos, and
 * finishes with the chosen file paths as a String array extra under SELECTED_IMAGES and RESULT_OK.
 * The grid shows its progress bar as the empty view until OnLoadGallery gets the album list and
 * builds the GalleryAdapter. The adapter's public selectedAlbum field decides whether albums or
 * photos are shown, and this activity sets and clears it directly from clicks, the home button and
 * back. The selection and the open album's position go into the saved-state bundle and wait in
 * savedSelected and savedAlbumPosition until the adapter is built.
 */
package com.brisavel.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class GalleryActivity extends ActionBarActivity implements ImageController.OnLoadGalleryListener, AdapterView.OnItemClickListener {

	/**
	 * Serves both as the result extra key and as the bundle key for the saved selection.
	 */
	public static String SELECTED_IMAGES = "selected_images";
	private static String SELECTED_ALBUM = "selected_album";

    private GridView gridView;
    private ImageController imageController;

    private GalleryAdapter galleryAdapter;

    /**
     * Restored state is parked here because the adapter that uses it only exists after loading
     * finishes; -1 means no album was open.
     */
    private String[] savedSelected = null;
    private int savedAlbumPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_activity_main);

		if(savedInstanceState != null){
			this.savedSelected = savedInstanceState.getStringArray(SELECTED_IMAGES);
			this.savedAlbumPosition = savedInstanceState.getInt(SELECTED_ALBUM, -1);
        }
		
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.app_name);
        
        gridView = (GridView) findViewById(R.id.gridView);
        imageController = new ImageController(this);
        imageController.setOnLoadGalleryListener(this);
        imageController.loadGalleryPhotosAlbums();
        ProgressBar progbar = (ProgressBar) findViewById(R.id.progressBar);
        // The progress bar stays visible while the grid has no adapter or an empty one.
        gridView.setEmptyView(progbar);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gallery_actions, menu);

        int selcnt = 0;
        // The menu can be built before loading ends, so the title then reads a count of 0.
        if(galleryAdapter != null)
            selcnt = galleryAdapter.getSelectedCount();

        MenuItem addItem = menu.findItem(R.id.gallery_menu_add);
        addItem.setTitle(getResources().getString(R.string.add_selected_photos_n, selcnt));

        return super.onCreateOptionsMenu(menu);
	}

    /**
     * Runs again after each supportInvalidateOptionsMenu call, which keeps the selected count in
     * the title current.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int selcnt = 0;
        if(galleryAdapter != null)
            selcnt = galleryAdapter.getSelectedCount();

        MenuItem addItem = menu.findItem(R.id.gallery_menu_add);
        addItem.setTitle(getResources().getString(R.string.add_selected_photos_n, selcnt));

        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean result = true;
		
		Intent data = new Intent();
		
		if(menuItem.getItemId() == android.R.id.home){

            // If an album is open, home goes back to the album list instead of leaving; resetting
            // both fields keeps getCount and the saved position in list mode.
            if(galleryAdapter != null && galleryAdapter.selectedAlbum != null){
                final ActionBar actionBar = getSupportActionBar();
                actionBar.setTitle(R.string.app_name);
                galleryAdapter.selectedAlbum = null;
                galleryAdapter.selectedAlbumPosition = -1;
                galleryAdapter.notifyDataSetChanged();
                // Returning false reports the item as not consumed, even though the album view was
                // closed.
                result = false;
            } else {
                setResult(RESULT_CANCELED, data);
                finish();
            }

        } else if(menuItem.getItemId() == R.id.gallery_menu_add){

            if(galleryAdapter != null){
                // The selection is never cleared when albums change, so the result can hold paths
                // from several albums.
                data.putExtra(SELECTED_IMAGES, galleryAdapter.getSelectedArray());
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED, data);
            }

            finish();

		} else {
            result = false;
        }
		return result;
	}

    @Override
    public void onBackPressed() {
        // Back uses the same two-level rule as the home button.
        if(galleryAdapter != null && galleryAdapter.selectedAlbum != null){
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(R.string.app_name);
            galleryAdapter.selectedAlbum = null;
            galleryAdapter.selectedAlbumPosition = -1;
            galleryAdapter.notifyDataSetChanged();
        } else {
            Intent data = new Intent();
            setResult(RESULT_CANCELED, data);
            finish();
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is null if loading never finished, and then there is no decode pool to stop.
		if(galleryAdapter != null)
			galleryAdapter.service.shutdown();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(galleryAdapter != null){
            outState.putStringArray(SELECTED_IMAGES, galleryAdapter.getSelectedArray());
            // Stores -1 when the album list is showing.
            outState.putInt(SELECTED_ALBUM, galleryAdapter.selectedAlbumPosition);
        }
    }

	@Override
	public void OnLoadGallery(ArrayList<ImageController.AlbumEntry> albumList) {
		Log.i("Gallery", "Load complete");

		galleryAdapter = new GalleryAdapter(GalleryActivity.this, albumList, savedSelected, savedAlbumPosition);

		gridView.setAdapter(galleryAdapter);
        gridView.setOnItemClickListener(this);

        if(galleryAdapter.selectedAlbum != null){
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(galleryAdapter.selectedAlbum.bucketName);
        }

        // Rebuilds the menu so the title shows the restored selection count.
        supportInvalidateOptionsMenu();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		 // getView sets each row's id to ALBUM or PHOTO, so the id tells which mode the tapped row
		 // belongs to.
		 if(view.getId() == GalleryAdapter.ALBUM){
             galleryAdapter.selectedAlbum = galleryAdapter.getItem(position);
             galleryAdapter.selectedAlbumPosition = position;
             galleryAdapter.notifyDataSetChanged();

             final ActionBar actionBar = getSupportActionBar();
             actionBar.setTitle(galleryAdapter.selectedAlbum.bucketName);

		 } else {
             // This gives the path's index in the selection list, not the grid position. For
             // example, with selection ["a","b"], tapping photo "b" gives 1, and that entry is
             // removed.
             int selAt = galleryAdapter.getSelectedIndexPath(position);

             // The overlay is flipped on the tapped row directly, without a notifyDataSetChanged
             // redraw of the grid.
             GalleryAdapter.ViewHolder holder = (GalleryAdapter.ViewHolder) view.getTag();
             if(selAt >= 0) {
                 galleryAdapter.removeSelectedPath(selAt);
                 if (holder != null) {
                     holder.selected.setVisibility(View.INVISIBLE);
                 }
             } else {
                 // Returns false for a photo without a path, so its overlay is not shown.
                 if(galleryAdapter.addSelectedPath(position)) {
                     if (holder != null) {
                         holder.selected.setVisibility(View.VISIBLE);
                     }
                 }
             }

             supportInvalidateOptionsMenu();
		 }
	}
}
