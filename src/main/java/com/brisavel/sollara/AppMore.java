package com.brisavel.sollara;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppMore {
	/**
	 * Opens the store's search for the other apps published under this app's package prefix.
	 */
	public static void more(Context context) {
		String packageName = context.getPackageName();
		String publisher = packageName.substring(0, packageName.lastIndexOf('.'));
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + publisher)));
	}
}
