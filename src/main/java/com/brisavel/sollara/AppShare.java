package com.brisavel.sollara;

import android.content.Context;
import android.content.Intent;

import com.sollara.R;

public class AppShare {
	/**
	 * Lets the user send the app's store link with a short message through any app that shares
	 * text.
	 */
	public static void share(Context context, String appName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.shareThisAppTitle, appName));
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.shareMessage, appName)
				+ " https://play.google.com/store/apps/details?id=" + context.getPackageName());
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.shareThisApp)));
	}
}
