package com.brisavel.picker;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the audio files of the media store by title. A tap returns the file's path under
 * SELECTED_MUSIC with RESULT_OK; back returns RESULT_CANCELED.
 */
public class MusicPicker extends ListActivity {

	public static final String SELECTED_MUSIC = "selected_music";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA };
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Audio.Media.TITLE);
		// Closed when the picker is destroyed.
		startManagingCursor(cursor);

		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0));
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		Intent data = new Intent();
		data.putExtra(SELECTED_MUSIC, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
		setResult(RESULT_OK, data);
		finish();
	}
}
