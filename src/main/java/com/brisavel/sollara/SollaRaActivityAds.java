package com.brisavel.sollara;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.inapp.billing.util.IabHelper;
import com.inapp.billing.util.IabResult;
import com.inapp.billing.util.Inventory;
import com.inapp.billing.util.KeyDecoder;
import com.inapp.billing.util.Purchase;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class SollaRaActivityAds extends AdActivity {
	// Debug tag, for logging
	static final String TAG = "SollaRaActivity";

	// The helper object
	IabHelper mHelper;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// SKUs for our products: the premium upgrade
	static final String SKU_PREMIUM = "remove_ads";

	
	
	OnInitListener initListener;
	OnPurchaseListener purchaseListener;
	String appName;
	int daysUntilPromptRate;
	int launchesUntilPromptRate;
	Bundle savedInstanceState;
	int layoutResID;
	int adViewResId;
	String adMobTestDeviceId;
	boolean scaleEnabled;
	int mainFixViewResId;
	float scale = 1f;
	public boolean isInit = false;
	
	public static final int BANNER_TYPE_SMART = 0;
	public static final int BANNER_TYPE_RECTANGLE = 1;
	int bannerType = BANNER_TYPE_SMART;
	
	/**
	 * Sets the initListener that will be tiggered after the app has been initialized (all data fetched
	 * and proper layout inflated).
	 * @param initListener Callback to be run after app is initialized.
	 */
	public void setInitListener(OnInitListener initListener) {
		this.initListener = initListener;
	}
	
	/**
	 * Sets the purchaseListener that will be tiggered after some purchase has finished.
	 * @param purchaseListener Callback to be run after some purchase has ended.
	 */
	public void setPurchaseListener(OnPurchaseListener purchaseListener) {
		this.purchaseListener = purchaseListener;
	}
	
	/**
	 * Initializes the app, using the in-app billing to check if it is a pro user.
	 * @param isPremium If the user is pro or not, to skip updating.
	 * @param savedInstanceState Saved state passed from onCreate.
	 * @param layoutResID Resource Id of the layout file the app uses. Will be used for ContentView.
	 * @param adViewResId Id of the adView object in the layout file.
	 * @param adMobTestDeviceId If AdMob, the test device Id of the device.
	 * @param appName Name of the app, for the AppRate function.
	 * @param daysUntilPromptRate After how many days will the rate prompt notification will pop up.
	 * @param launchesUntilPromptRate After how many launches will the rate prompt notification will pop up.
	 * @param scaleEnabled If the data in the main view should be scaled.
	 * @param mainFixViewResId Resource Id of the view that should be scaled.
	 * @param base64EncodedPublicKeyRawResId Resource Id of a raw file that containts the data to decrypt the google in-app billing
	 * public key. Summarily, the public key from the developer's Google Play app.
	 * @param base64EncodedPublicKeyCrc32 Expected CRC32 of the raw file; on mismatch the activity is finished.
	 * @param bannerType BANNER_TYPE_SMART or BANNER_TYPE_RECTANGLE.
	 */
	public void init(boolean isPremium, Bundle savedInstanceState, final int layoutResID, final int adViewResId,
			final String adMobTestDeviceId, final String appName, final int daysUntilPromptRate, final int launchesUntilPromptRate,
			final boolean scaleEnabled, final int mainFixViewResId, int base64EncodedPublicKeyRawResId,
			long base64EncodedPublicKeyCrc32, int bannerType) {
		this.appName = appName;
		this.daysUntilPromptRate = daysUntilPromptRate;
		this.launchesUntilPromptRate = launchesUntilPromptRate;
		this.savedInstanceState = savedInstanceState;
		this.layoutResID = layoutResID;
		this.adViewResId = adViewResId;
		this.adMobTestDeviceId = adMobTestDeviceId;
		this.scaleEnabled = scaleEnabled;
		this.mainFixViewResId = mainFixViewResId;
		this.bannerType = bannerType;
		
		String base64EncodedPublicKey = "";
		
		if (base64EncodedPublicKeyRawResId != 0) {
			InputStream inputStream = getResources().openRawResource(base64EncodedPublicKeyRawResId);
			try {
				byte[] b = new byte[inputStream.available()];
				inputStream.read(b);
				Checksum crc32 = new CRC32();
				crc32.update(b, 0, b.length);
				if (crc32.getValue() != base64EncodedPublicKeyCrc32) {
					finish();
					return;
				} else {
					base64EncodedPublicKey = KeyDecoder.decode(b);
				}
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			
			// Create the helper, passing it our context and the public key to verify signatures with
			mHelper = new IabHelper(this, base64EncodedPublicKey);

			// enable debug logging (for a production application, you should set this to false).
			mHelper.enableDebugLogging(false);
	
			// Start setup. This is asynchronous and the specified listener will be called once setup completes.
			Log.d(TAG, "Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			   public void onIabSetupFinished(IabResult result) {
				   Log.d(TAG, "Setup finished.");
				   
				   if (!result.isSuccess()) {	  
					   // Oh noes, there was a problem.
					   complain("Problem setting up in-app billing: " + result);
					   mIsPremium = true;
					   updateApp();
				   } else if (mHelper == null) {
					   // Was canceled, cancel loading too.
					   mIsPremium = true;
					   updateApp();
				   } else {
					   // IAB is fully set up. Now, let's get an inventory of stuff we own.
					   Log.d(TAG, "Setup successful. Querying inventory.");
					   mHelper.queryInventoryAsync(mGotInventoryListener);
				   }
			   }
			});
		} else {
			mIsPremium = isPremium;		
			updateApp();
		}
	}

	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// very important:
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		mHelper = null;
	}

	
	private void updateApp() {
		// Only will run after having checked the in-app purchase.
		Update update = new Update();
		update.setSuccessfulListener(new OnUpdateListener() {								  
			@Override
			public void onUpdateSuccessful(String bannerProvider, String interstitialProvider,
					String adMobBannerId, String adMobInterstitialId,
					String appodealAppKey) {
				if (Network.isNetworkAvailable(SollaRaActivityAds.this)) {
					if (daysUntilPromptRate > -1) {
						// app launched, increase launch count by one, check/prompt for rating, if enough launches have passed
						AppRate.init(SollaRaActivityAds.this, appName, daysUntilPromptRate, launchesUntilPromptRate);
					}
		
					if (mIsPremium) {
						setContentView(layoutResID);
					} else {
						setContentView(layoutResID);	
						initAd(adViewResId, adMobBannerId, adMobInterstitialId, adMobTestDeviceId,
								appodealAppKey, bannerProvider, interstitialProvider, bannerType);
					}
				} else {
					// no network connection, so do not show ads
					setContentView(layoutResID);
				}
				// notify the listener of the changes
				if (initListener != null) {
					initListener.onInitSuccessful();
					initListener = null; //So it won't be called again
				}
				
				if (scaleEnabled) {
					ScaleView.scaleContents(findViewById(mainFixViewResId), SollaRaActivityAds.this);
				}
				
				isInit = true;
			}
		});
		update.init(this, appName, isPremium());		
	}
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	   public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		   Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			
		   // if we were disposed of in the meantime, quit.
		   if (mHelper == null) return;
			
		   if (result.isFailure()) {
		      complain("Error purchasing: " + result);
		      
		      if (SollaRaActivityAds.this.purchaseListener != null) {
			      purchaseListener.onPurchaseSuccessful(null, true);
		      }
		   } else if (!verifyDeveloperPayload(purchase)) {
		      complain("Error purchasing. Authenticity verification failed.");
		      
		      if (SollaRaActivityAds.this.purchaseListener != null) {
			      purchaseListener.onPurchaseSuccessful(null, true);
		      }
		   } else {
		      Log.d(TAG, "Purchase successful.");
		      if (purchase.getSku().equals(SKU_PREMIUM)) {
		         Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
		         mIsPremium = true;
		      
		         if (SollaRaActivityAds.this.purchaseListener != null) {
			         purchaseListener.onPurchaseSuccessful(purchase.getDeveloperPayload(), false);
		         }
		      } else {
		         if (SollaRaActivityAds.this.purchaseListener != null) {
			         purchaseListener.onPurchaseSuccessful(null, true);
		         }
		      }
		   }
	   }
	};
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		   Log.d(TAG, "Query inventory finished.");
	
		   // Have we been disposed of in the meantime? If so, quit.		  
		   if (mHelper == null) {
			   mIsPremium = true;
			   updateApp();
			   return;
		   } else if (result.isFailure()) {
		      mIsPremium = true;
		      updateApp();
		      return;
		   }
	
		   Log.d(TAG, "Query inventory was successful.");
	
		   /*
		    * Check for items we own. Notice that for each purchase, we check
		    * the developer payload to see if it's correct!
		    */
	
		   // Do we have the premium upgrade?
		   Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
		   mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));

		   Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
		   
		   updateApp();
		   
		   Log.d(TAG, "Initial inventory query finished; enabling main UI.");
	   }
	};
	
	public void purchaseProVersion(int[] error) {
	   Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
	   String errorText = "";
	   for (int i = 0; i < error.length; i++) {
		   errorText = errorText + error[i];
		   if (i < error.length - 1)
			   errorText = errorText + ",";
	   }
	   
	   mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, errorText);
	}

	void complain(String message) {
		Log.e(TAG, "Error: " + message);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	   if (requestCode == RC_REQUEST) {

		   // Pass on the activity result to the helper for handling
		   if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			   // not handled, so handle it ourselves (here's where you'd
			   // perform any handling of activity results not related to in-app
			   // billing...
			   super.onActivityResult(requestCode, resultCode, data);
		   }
		   else {
			   Log.d(TAG, "onActivityResult handled by IABUtil.");
		   }
	   } else {
		   super.onActivityResult(requestCode, resultCode, data);
	   }
	}

	public boolean isPremium() {
		return mIsPremium;
	}
	
}
