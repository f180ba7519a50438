package com.brisavel.adapters;

import android.content.Context;
import android.database.Cursor;

import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

/**
 * The photo list's adapter: binds the "name" column (the photo's path) to the row's text, and
 * lets the DragSortListView reorder and remove rows.
 */
public class PhotosAdapter extends SimpleDragSortCursorAdapter {

	public PhotosAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
		super(context, layout, cursor, from, to, flags);
	}
}
