/*
 * Edits the ordered list of photos for the slideshow. The list is shown in a drag-sort list view
 * whose adapter holds a MatrixCursor of (_ID, name) rows. Changes are stored in
 * ConfigurationManager as a count under list_photos_array_size plus one path per index under
 * list_photos_array_i. The static getPhotoPath reads those keys back, which is how the preview and
 * save screens get the photos. A DataSetObserver saves the list whenever the adapter reports a
 * change, and photos picked in GalleryActivity are appended when it returns.
 */
package com.brisavel.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brisavel.adapters.PhotosAdapter;
import com.brisavel.sollara.ConfigurationManager;
import com.brisavel.gallery.GalleryActivity;
import com.brisavel.slideshow2.MainActivity;
import com.brisavel.slideshow2.R;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

public class FragmentSelectPhotos extends Fragment implements View.OnClickListener {

	/**
	 * Request code that onActivityResult matches to recognise the gallery's reply.
	 */
	public static final int ACTIVITY_FILTER_GALLERY = 22;

	private SimpleDragSortCursorAdapter adapter;
	ConfigurationManager configurationManager;

	LinearLayout buttonClear;
	RelativeLayout relativeLayoutList;
	MainActivity mainActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSte)
	{
		View view = inflater.inflate(R.layout.fragment_photos,
									 container, false);
		return view;
	}


	/**
	 * Fires when the adapter's data changes, such as a drag or remove in the list, so the stored
	 * order follows the view.
	 */
	DataSetObserver dataSetObserver = new DataSetObserver()
	{
		@Override
		public void onChanged() {
			super.onChanged();
			saveListPhotos();

		}
	};

	/**
	 * An empty list hides both the clear button and the list itself.
	 */
	private void updateUI(boolean empty)
	{
		buttonClear.setVisibility(empty ? View.GONE : View.VISIBLE);
		relativeLayoutList.setVisibility(empty ? View.GONE : View.VISIBLE);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
		String[] columns = new String[] { "name" };
		// Maps the name column onto the row's text view.
		int[] names = new int[] { com.sollara.ads.R.id.text };

		// Starts with no cursor; loadListPhotos supplies the stored rows.
		adapter = new PhotosAdapter(getActivity(), R.layout.list_item_click_remove, null, columns, names, 0);

		final DragSortListView dslv = (DragSortListView)getView().findViewById(android.R.id.list);
		dslv.setAdapter(adapter);

	    mainActivity = ((MainActivity)getActivity());
	    buttonClear = (LinearLayout)getView().findViewById(R.id.buttonClearList);
    	buttonClear.setOnClickListener(this);

		LinearLayout buttonAdd= (LinearLayout)getView().findViewById(R.id.buttonAddPhotos);
		buttonAdd.setOnClickListener(this);
		relativeLayoutList = (RelativeLayout)getView().findViewById(R.id.relativeLayoutList);

		configurationManager = new ConfigurationManager(mainActivity);

		loadListPhotos();
	 }

	void clearListPhotos()
	{
		try{
			// Unregistering throws when the observer is not registered, hence the catch. Detaching
			// it keeps the cursor swap from also saving through the observer.
			adapter.unregisterDataSetObserver(dataSetObserver);
		}catch (Exception ex){}
		MatrixCursor matrixCursor = new MatrixCursor(new String[] { BaseColumns._ID, "name" });
		adapter.changeCursor(matrixCursor);
		saveListPhotos();
		updateUI(adapter.getCount() == 0 ? true : false);
	}

	void addListPhotos(String[] arrayString)
	{
		try{
			adapter.unregisterDataSetObserver(dataSetObserver);
		}catch (Exception ex){}
		MatrixCursor matrixCursor = getListPhotos();
		for(int x = 0; x < arrayString.length; x++)
		{
			// Ids continue after the current rows: with 3 stored photos, two new ones get ids 3
			// and 4. This assumes the adapter's count matches the stored count read above.
			matrixCursor.newRow().add(adapter.getCount() + x)
				.add(arrayString[x]);
		}
		adapter.changeCursor(matrixCursor);
		saveListPhotos();
		adapter.registerDataSetObserver(dataSetObserver);

	}

	void saveListPhotos()
	{
		// Writes the count first, then each row's column 1, the name, at consecutive indices. Keys
		// past the new count stay in storage but are never read, because readers stop at the
		// count.
		configurationManager.putInt("list_photos_array_size", adapter.getCount());
		int x = 0;
		for(int i = 0; i < adapter.getCount(); i++)
		{
			Cursor cursor = ((Cursor) adapter.getItem(i));
			configurationManager.putString("list_photos_array_" + x++, cursor.getString(1));
		}
		updateUI(adapter.getCount() == 0 ? true : false);
	}


	/**
	 * Reads the same keys as getListPhotos without needing an adapter, so any screen can call it
	 * with only the activity.
	 */
	public static String[] getPhotoPath(MainActivity mainActivity) {
		ConfigurationManager configurationManager = new ConfigurationManager(mainActivity);
		int size = configurationManager.getInt("list_photos_array_size");
		String[] arrayStrings = new String[size];

		for(int i = 0; i < size; i++)
		{
			arrayStrings[i] = configurationManager.getString("list_photos_array_" + i);
		}

		return arrayStrings;
	}

	void setListPhotos(String[] arrayString)
	{
		try{
			adapter.unregisterDataSetObserver(dataSetObserver);
		}catch (Exception ex){}

		MatrixCursor matrixCursor = getListPhotos();
		for(int x = 0; x < arrayString.length; x++)
		{
			matrixCursor.newRow().add(adapter.getCount() + x)
					.add(arrayString[x]);
		}
		adapter.changeCursor(matrixCursor);
		saveListPhotos();
		adapter.registerDataSetObserver(dataSetObserver);
	}


	MatrixCursor getListPhotos()
	{
		// Rebuilds the rows from storage with ids 0 to size - 1.
		int size = configurationManager.getInt("list_photos_array_size");
		MatrixCursor matrixCursor = new MatrixCursor(new String[] { BaseColumns._ID, "name" });
		for(int i = 0; i < size; i++)
		{
			matrixCursor.newRow().add(i)
				.add(configurationManager.getString("list_photos_array_" + i));
		}
		return matrixCursor;
	}

	void loadListPhotos()
	{
		MatrixCursor matrixCursor = getListPhotos();
		adapter.changeCursor(matrixCursor);
		// The observer is registered after the cursor is set, so loading does not write the list
		// back.
		adapter.registerDataSetObserver(dataSetObserver);
		updateUI(matrixCursor.getCount() == 0 ? true : false);
	}


	@Override
	public void onClick(View view) {

		switch (view.getId())
		{
			case R.id.buttonClearList:
				clearListPhotos();
				break;
			case R.id.buttonAddPhotos:
				Intent intent = new Intent(mainActivity, GalleryActivity.class);
				startActivityForResult(intent, ACTIVITY_FILTER_GALLERY);
				break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTIVITY_FILTER_GALLERY && resultCode == Activity.RESULT_OK) {
			// The selection is added after the stored photos rather than replacing them.
			setListPhotos(data.getStringArrayExtra(GalleryActivity.SELECTED_IMAGES));
		}
	}
}
