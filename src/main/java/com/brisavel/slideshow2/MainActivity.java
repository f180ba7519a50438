/*
 * Runs the app's main screen. On creation it first checks a stored device-incompatible flag; if
 * set, it clears the flag and shows a dialog offering to send diagnostic details. It then switches
 * the action bar to tab mode and registers an init listener before calling the base class init.
 * When the listener reports success, it fills a view pager with six tabs and clears the music and
 * preview fragments on every page change. The rest caches the encoder's supported video sizes,
 * handles the rate, share and more menu items, shows centred toasts from any thread, and pins the
 * orientation to portrait.
 */
package com.brisavel.slideshow2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.brisavel.codecs.AvcEncoder;
import com.brisavel.fragments.FragmentMusic;
import com.brisavel.fragments.FragmentOutput;
import com.brisavel.fragments.FragmentPreview;
import com.brisavel.fragments.FragmentSave;
import com.brisavel.fragments.FragmentSelectPhotos;
import com.brisavel.fragments.FragmentSettings;
import com.brisavel.sollara.AppMore;
import com.brisavel.sollara.AppRate;
import com.brisavel.sollara.AppShare;
import com.brisavel.sollara.SollaRaActivityAds;
import com.brisavel.sollara.OnInitListener;
import com.rufflez.swipeyandlist.TabsAdapter;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends SollaRaActivityAds
{
	private ViewPager pager;
	private TabsAdapter mTabsAdapter;

	/**
	 * Stays null until the first call to getSupportedVideoSizes fills it.
	 */
	private String[] supportedVideoSizes = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Devices flagged as incompatible with video encoding: ask the user
		// whether to send diagnostic information
		if (FragmentSettings.getDeviceIncompatible(this))
		{
			// The flag is cleared before the dialog is shown, so the prompt appears once per time
			// the flag is set, whichever button the user picks or if the dialog is cancelled.
			FragmentSettings.setDeviceIncompatible(this, false);

			/*
			 * add alert dialog to ask user if they want to send their extended diagnostic information to the developers
			 */
			new AlertDialog.Builder(this)
					.setTitle(getText(R.string.video_encoding))
					.setMessage(getText(R.string.video_encoding_message))
					.setPositiveButton(R.string.send, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{

							PackageManager pm = MainActivity.this.getPackageManager();

							PackageInfo pi = null;

							try
							{
								// If the lookup fails, pi stays null and the VERSION parameter
								// below becomes the text "(null)".
								pi = pm.getPackageInfo(getPackageName(), 0);
							}
							catch (PackageManager.NameNotFoundException e)
							{
							}

							URI uri = null;

							try
							{
								uri = new URI("http://diagnostics.example/");
							}
							catch (URISyntaxException e)
							{
								e.printStackTrace();
							}

							Uri.Builder uriBuilder = new Uri.Builder();

							uriBuilder.scheme("http").authority(uri.getAuthority())
									.appendPath(getPackageName() + ".json")
									.appendQueryParameter("SDK", String.valueOf(Build.VERSION.SDK_INT))
									.appendQueryParameter("VERSION", pi == null ? "(null)" : String.valueOf(pi.versionCode))
									.appendQueryParameter("MODEL", Build.MODEL);

							String url = uriBuilder.build().toString();

							new DefaultHttpClient();

							new HttpPost(url);

						}
					})
					.setNegativeButton(R.string.not_send, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true).show();
		}

		final ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		setInitListener(new OnInitListener()
		{

			@Override
			public void onInitSuccessful()
			{

				/** Find the ViewPager and set the adapter on it **/
				pager = (ViewPager) findViewById(R.id.pager);
				// Tabs are built only while the pager has no adapter, so a repeated success
				// callback does not add a second set of tabs.
				if (pager.getAdapter() == null)
				{
					mTabsAdapter = new TabsAdapter(MainActivity.this, pager);

					// The post-increment labels the tabs "1." to "6." in the order they are added,
					// and that order also sets their pager positions.
					int tabNumber = 1;

					mTabsAdapter.addTab(bar.newTab().setText(tabNumber++ + ". " + getString(R.string.settings)), FragmentSettings.class, null);

					mTabsAdapter.addTab(bar.newTab().setText(tabNumber++ + ". " + getString(R.string.photos)), FragmentSelectPhotos.class, null);

					mTabsAdapter.addTab(bar.newTab().setText(tabNumber++ + ". " + getString(R.string.music)), FragmentMusic.class, null);

					mTabsAdapter.addTab(bar.newTab().setText(tabNumber++ + ". " + getString(R.string.preview)), FragmentPreview.class, null);

					mTabsAdapter.addTab(bar.newTab().setText(tabNumber++ + ". " + getString(R.string.save)), FragmentSave.class, null);

					mTabsAdapter.addTab(bar.newTab().setText(tabNumber++ + ". " + getString(R.string.output)), FragmentOutput.class, null);

					// Leaving a tab stops the music preview and drops the slideshow preview; the
					// preview's clear() needs its view, which the pager may already have destroyed.
					pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
					{
						@Override
						public void onPageSelected(int position)
						{
							// Every fragment the manager holds is checked, not just the one being
							// left. A null entry in the list fails both instanceof tests and is
							// skipped.
							for (Fragment fragment : getSupportFragmentManager().getFragments())
							{
								if (fragment instanceof FragmentMusic)
									((FragmentMusic) fragment).clear();
								else if (fragment instanceof FragmentPreview && fragment.getView() != null)
									((FragmentPreview) fragment).clear();
							}
						}
					});
				}
			}

		});

		// The init listener above is registered before this call.
		init(false, savedInstanceState, R.layout.activity_main, R.id.adView, null, getString(R.string.app_name), 1, 7, false, -1, 0, 0L, BANNER_TYPE_SMART);

	}

	public String[] getSupportedVideoSizes()
	{
		// The sizes are queried only on the first call, and later calls return the same array. An
		// empty result is still a non-null array, so the encoder is not asked again.
		if (supportedVideoSizes == null)
		{

			retrieveSupportedCameraSizes();
		}

		return supportedVideoSizes;
	}

	private void retrieveSupportedCameraSizes()
	{
		supportedVideoSizes = AvcEncoder.getSupportedVideoSizes().toArray(new String[0]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_actions, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Rate, share and more are handled here and return true; any other item is passed to the
		// superclass, whose answer is returned instead.
		boolean result = true;

		switch (item.getItemId())
		{

			case R.id.menu_rate:
			{
				AppRate.rate(this, getString(R.string.app_name));
				break;
			}

			case R.id.menu_share:
			{
				AppShare.share(this, getString(R.string.app_name));
				break;
			}

			case R.id.menu_plus:
			{
				AppMore.more(this);
				break;
			}

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{

	}

	public void showToast(final String message)
	{

		// The toast is posted to the UI thread, so this method may be called from a background
		// thread such as an encoding thread.
		MainActivity.this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{

				Toast toast = Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Whatever the new configuration is, the requested orientation is set back to portrait
		// after the superclass handles the change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
