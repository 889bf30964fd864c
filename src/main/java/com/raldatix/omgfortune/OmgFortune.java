/*
 * Main game activity that loads the native "game" library, starts the tracking, ads and push SDKs,
 * and hosts the Cocos2d-x GL view full screen in either landscape orientation. setup() runs first
 * in onCreate because it creates the NativeCodeHandler, and everything later forwards data to that
 * handler: push ids, activity and permission results, and the promotion and config values that
 * handlePromotionDeepLink extracts from launch and new intents. A wake lock is taken in onResume
 * and released in onPause so the screen stays on while the game is in front. Volume keys drive the
 * music stream.
 */
package com.raldatix.omgfortune;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.velvitec.utils.Logger;
import com.cooladata.android.CoolaDataTracker;
import com.crashlytics.android.Crashlytics;
import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.notifications.NotificationsManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.FirebaseApp;
import com.ironsource.mediationsdk.IronSource;
import com.raldatix.omgfortune.analytics.CoolaTracker;
import com.raldatix.omgfortune.analytics.GATracker;
import com.raldatix.omgfortune.helper.NativeCodeHandler;
import com.raldatix.omgfortune.helper.OmgIdentifiers;
import com.raldatix.omgfortune.push.PushNotificationsController;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class OmgFortune extends Cocos2dxActivity {
	private static final Logger logger = Logger.getLogger(OmgFortune.class);

	static {
		// Runs once when the class loads, so the native library is present before any activity
		// code calls into it.
		System.loadLibrary("game");
	}

	/**
	 * Created lazily by setScreenLock and set back to null after each release.
	 */
	private PowerManager.WakeLock wakeLock;
	public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 10002;
	private NativeCodeHandler nativeCodeHandler;
	private AudioManager audio;
	public static final String PREFS_NAME = "PREFS_NAME";
	public boolean isResumed = false;

	private WindowManager mWindowManager;
	/**
	 * Starts at 0, which is Surface.ROTATION_0, so the first landscape reading always counts as a
	 * change and triggers one redraw.
	 */
	private int mLastRotation;
	private OrientationEventListener myOrientationEventListener;

	/**
	 * Immersive sticky mode hides both the status and navigation bars. A swipe only shows them
	 * briefly. Before KitKat the method does nothing.
	 */
	private void hideSystemUI() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = getWindow().getDecorView();

			View contentView = decorView.findViewById(android.R.id.content);
			contentView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must precede the intent handling below and the orientation listener, since setup()
		// creates nativeCodeHandler and registers it for native calls.
		setup();

		logger.error("ON CREATE");
		logSignature();

		FacebookSdk.sdkInitialize(getApplicationContext());
		Intent intent = getIntent();
		// A "push" bundle extra marks a launch from a notification, which is then reported to
		// Facebook as a push open.
		Bundle payload = intent.getBundleExtra("push");

		if (payload != null){
			AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(this);
			appEventsLogger.logPushNotificationOpen(payload, intent.getAction());
		}
		// Force a redraw whenever the device flips between the two landscape orientations
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		logger.error("<rot> mWindowManager");
		myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL){
			@Override
			public void onOrientationChanged(int orientation) {

				// Reads the display rotation rather than the raw sensor angle. Only the two
				// landscape values matter, because setup() locks the activity to sensor landscape.
				// For example, flipping from 90 to 270 gives exactly one redraw, and later
				// callbacks at 270 are ignored until the rotation changes again.
				int rotation = mWindowManager.getDefaultDisplay().getRotation();

				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
					// Check if we've updated
					// last rotation already
					if (rotation != mLastRotation) {
						logger.info("<rot> changed >>> " + rotation);
						AndroidNDKHelper.CallForceRedraw();
						mLastRotation = rotation;
					}

				}
			}};
		// On devices without an orientation sensor the listener stays disabled and no forced
		// redraws happen.
		if (myOrientationEventListener.canDetectOrientation()){
			myOrientationEventListener.enable();
		}
		NotificationsManager.presentCardFromNotification(this);
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		logger.error("ON DESTROY");
		myOrientationEventListener.disable();
		CoolaDataTracker.flush();
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		final Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// OmgFortune should create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		hideSystemUI();
		return glSurfaceView;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideSystemUI();
		}
	}



	private void setup() {
		FirebaseApp.initializeApp(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		nativeCodeHandler = new NativeCodeHandler(this);
		// The handler is registered before the deep link and push code below hand it values.
		AndroidNDKHelper.SetNDKReciever(nativeCodeHandler);

		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		GATracker.getInstance().setContext(this);

		((OmgApplication) getApplication()).gaInitTimestamp = System.currentTimeMillis();

		//Appsflyer
		AppsFlyerLib.getInstance().enableUninstallTracking("YOUR_GCM_SENDER_ID");
		AppsFlyerLib.getInstance().startTracking(this.getApplication(), getResources().getString(R.string.af_dev_key));
		AppsFlyerLib.getInstance().setCustomerUserId(OmgIdentifiers.getLFGDeviceID());
		((OmgApplication) getApplication()).appsflyerInitTimestamp = System.currentTimeMillis();

		// Any failure while parsing the launch intent is swallowed so that push registration below
		// still runs.
		try {
			handlePromotionDeepLink(getIntent());
		} catch (Exception ignore) {}
		PushNotificationsController.getInstance().requestPushId(this, new PushNotificationsController.PushNotificationsRegistrationListener() {
			@Override
			public void onRegistrationIdRequestFailed() {
				logger.debug("Failed to receive push id");
				// On failure an empty id is passed, so the native side gets a push-id callback
				// either way.
				nativeCodeHandler.handlePushIdReceived("");
			}

			@Override
			public void onRegistrationIdReceived(String id) {
				logger.debug("Push id received: " + id);
				AppEventsLogger.setPushNotificationsRegistrationId(id);
				nativeCodeHandler.handlePushIdReceived(id);
			}
		});
	}

	/**
	 * Collects campaign values from an intent in a fixed order of precedence. The URI host becomes
	 * the source. A "target_url" string in a nested extras bundle replaces the URI, and a decoded
	 * "u" query parameter replaces it again. Query parameters then win over same-named top-level
	 * extras. The results go to nativeCodeHandler, and the method finally picks the CoolaData
	 * token from the config suffix and the bundled plist. It is called both at launch and from
	 * onNewIntent.
	 */
	public void handlePromotionDeepLink(Intent intent) {
		String source = null;
		String adref = null;
		String couponId = null;
		String couponPublisherId = null;
		String couponGuid = null;
		String pushType = null;
		String configSuffix = null;
		String action = null;
		Bundle extras = null;

		Uri sourceUri = intent.getData();
		if (sourceUri != null) {
			source = sourceUri.getHost();
		}
		extras = intent.getExtras();
		Uri data = intent.getData();

		logger.warn("Intent: " + intent);
		logger.warn("Data: " + data);
		logger.warn("Extras: " + extras);

		if (extras != null) {
			Set<String> keys = extras.keySet();
			if (keys != null) {
				for (String key : keys) {
					Object value = extras.get(key);
					logger.warn("Extras key: " + key + ", value: " + value);
					if (value instanceof Bundle) {
						Bundle subExtras = (Bundle) value;
						Set<String> subKeys = subExtras.keySet();
						if (subKeys != null) {
							for (String subKey : subKeys) {
								logger.warn("Sub extras key: " + subKey + ", value: " + subExtras.get(subKey));
								// If several nested bundles carry "target_url", the last one
								// iterated wins. Bundle key order is not defined.
								if (subKey.equalsIgnoreCase("target_url") && subExtras.get(subKey) instanceof String) {
									String target = (String)subExtras.get(subKey);
									data = Uri.parse(target);
								}
							}
						}
					}
				}
			}
		}
		// Only a hierarchical URI has a query; an opaque one such as "mailto:x" would throw.
		if (data != null && data.isHierarchical()) {
			logger.warn("Incoming deep link: " + data);
			// getQueryParameter already decodes once, and URLDecoder decodes again. If the result
			// parses as a hierarchical URI it replaces data, so the parameters below are read from
			// that inner link instead.
			String uString = data.getQueryParameter("u");
			if (uString != null) {
				try {
					uString = URLDecoder.decode(uString, "UTF-8");
					logger.debug("Incoming encoded deep link: " + uString);
				} catch (UnsupportedEncodingException ignore) {
					// Decoding failure leaves data as it was.
					uString = null;
				}
				if (uString != null && Uri.parse(uString).isHierarchical()) {
					data = Uri.parse(uString);
				}
			}
			couponId = data.getQueryParameter("lfp_coupon_id");
			couponPublisherId = data.getQueryParameter("lfp_coupon_publisher");
			couponGuid = data.getQueryParameter("lfp_coupon_guid");
			adref = data.getQueryParameter("adref");
			configSuffix = data.getQueryParameter("config_suffix");
			action = data.getQueryParameter("action");
		}
		// Extras only fill values the URI left null. push_type is read only from extras.
		if (extras != null) {
			if (adref == null) {
				adref = extras.getString("adref");
			}
			if (couponId == null) {
				couponId = extras.getString("couponId");
			}
			if (couponPublisherId == null) {
				couponPublisherId = extras.getString("couponPublisherId");
			}
			if (couponGuid == null) {
				couponGuid = extras.getString("couponGuid");
			}
			pushType = extras.getString("push_type");
			if (configSuffix == null) {
				configSuffix = extras.getString("config_suffix");
			}

			if (action == null){
				action = extras.getString("action");
			}
		}
		if (pushType != null) {
			// Removes every occurrence of "type", so "type3" becomes "3".
			pushType = pushType.replaceAll("type", "");
			GATracker.getInstance().trackEvent("Push", "Click", adref);
		}
		// Logged on every call, so each new intent counts as another login event.
		GATracker.getInstance().trackEvent("Login", "All", adref);

		logger.debug("adref: " + adref);
		logger.debug("couponId: " + couponId);
		logger.debug("couponGuid: " + couponGuid);
		logger.debug("couponPublisherId: " + couponPublisherId);
		logger.debug("push_type: " + pushType);
		logger.debug("action: " + action);

		nativeCodeHandler.setPushAdref(adref);

		// A plain launch with no URI, coupon guid or push type forwards no promotion. The adref
		// above is still set, even when null.
		if (source != null || couponGuid != null || pushType != null) {
			nativeCodeHandler.handlePromotion(source, couponId, couponPublisherId, couponGuid, adref, pushType, action);
		}

		if (configSuffix != null) {
			nativeCodeHandler.handleAppConfigData(configSuffix);
		}

		String appconfig = null;
		try {
			appconfig = convertStreamToString(this.getContext().getAssets().open("application_configuration.plist"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		logger.debug("appconfig: " + appconfig);

		boolean isValidPList = false;
		if (appconfig != null) {
			// The plist counts as valid unless it contains an empty Suffix string in exactly this
			// layout (newline and three tabs). A missing asset leaves appconfig null and counts as
			// not valid. Any other formatting of an empty suffix also counts as valid.
			if (appconfig.indexOf("<key>Suffix</key>\n\t\t\t<string></string>") == -1) {
				isValidPList = true;
				logger.debug("appconfig has appConfigSuffix");
			}
		}

		// Use the production token unless a config suffix came in or the bundled config sets one
		if (configSuffix == null && !isValidPList) {
			CoolaTracker.getInstance().setupTracker(this, "YOUR_COOLADATA_PROD_TOKEN");
			logger.debug("CoolaTracker: COOLADATA_TOKEN_PROD");
		} else {
			CoolaTracker.getInstance().setupTracker(this, "YOUR_COOLADATA_DEV_TOKEN");
			logger.debug("CoolaTracker COOLADATA_TOKEN_DEV");
			// When only the plist qualifies, configSuffix is null here. When a suffix did arrive,
			// handleAppConfigData receives it a second time.
			nativeCodeHandler.handleAppConfigData(configSuffix);

		}
	}

	/**
	 * Reads the whole stream as text in the platform default charset, ending every line with "\n".
	 * An empty stream returns "".
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logger.error("ON ACTIVITY RESULT");
		// Guard for results that might arrive before setup() has created the handler.
		if (nativeCodeHandler != null) {
			nativeCodeHandler.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		logger.error("ON NEW INTENT");
		// A reused activity receives later launches here, so their deep links go through the same
		// parsing as the first one.
		handlePromotionDeepLink(intent);
		NotificationsManager.presentCardFromNotification(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		logger.error("ON START");
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

		AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "open", null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		logger.error("ON STOP");
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override protected void onPause() {
		super.onPause();
		logger.error("ON PAUSE");
		IronSource.onPause(this);
		// Paired with onResume so the wake lock is held only while the activity is in the
		// foreground.
		setScreenLock(false);
	}

	@Override protected void onResume() {
		super.onResume();
		logger.error("ON RESUME");
		IronSource.onResume(this);
		setScreenLock(true);
		isResumed = true;
	}

	private void logSignature() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					this.getPackageName(),
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				// Logs a Base64 SHA-1 digest of each signing certificate.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				logger.debug("Hash to copy ==> " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			// The hash is only logged; nothing to do on failure
		}
	}

	/**
	 * Builds a new wake lock whenever none exists. Releasing drops the reference, so the next
	 * acquire creates a fresh lock. It is acquired without a timeout, so it stays held until the
	 * next call with false. Release happens only if the lock is held.
	 */
	protected void setScreenLock(boolean lock) {
		if (this.wakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "app:DoNotDimScreen");
		}
		if (lock) {
			this.wakeLock.acquire();
		} else {
			if (this.wakeLock.isHeld()) {
				this.wakeLock.release();
			}
			this.wakeLock = null;
		}
	}

	/**
	 * Only the volume keys are consumed, adjusting the music stream with the system volume UI
	 * shown. Every other key returns false.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent ev) {
		logger.debug("" + ev);
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			this.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			this.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void writeReleaseLog(String msg) {
		// Release log lines go to Crashlytics.
		Crashlytics.log(msg);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results are passed straight to the native code handler.
		nativeCodeHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
