package com.jalveria.mop;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application class. It counts the screens in front and keeps the current site's state in sync:
 * updateState asks for the state, and while a screen stays in front it asks again every
 * syncInterval milliseconds. A change of floor access is stored, broadcast locally as
 * "floorAccess" and shown as error 2008; an error answer is shown with its code.
 */
public class MOPApplication extends Application implements ResponseListener {

	private static MOPApplication instance;
	private static boolean syncEnabled = true;
	private static boolean fireModeActive = false;

	private final int syncInterval = 10000;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int screensInFront = 0;
	private int lastErrorCode = 0;

	private final Runnable syncRunnable = new Runnable() {
		public void run() {
			if (screensInFront > 0) {
				updateState();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MOPApplication getInstance() {
		return instance;
	}

	public boolean isTrackingEnabled() {
		return new MopPreferences(this).isCollectUserData();
	}

	public void onActivityResumed() {
		screensInFront++;
	}

	public void onActivityPaused() {
		screensInFront--;
	}

	static void setSyncEnabled(boolean enabled) {
		syncEnabled = enabled;
	}

	static void setFireModeActive(boolean active) {
		fireModeActive = active;
	}

	/**
	 * Called by a screen as it is shown. Only a site stored by registration is synced, so a site
	 * still being registered (id 0) is not asked for.
	 */
	public void updateState() {
		handler.removeCallbacks(syncRunnable);
		SiteManager configStore = RemoteCallActivity.getConfigStore();
		if (syncEnabled && configStore != null && configStore.getSiteId() != 0) {
			ApiClient.instance.requestState(this);
			handler.postDelayed(syncRunnable, syncInterval);
		}
	}

	/**
	 * Called once a site is connected: sync is on again and the state of the previous site is
	 * forgotten.
	 */
	public void clearNavigation() {
		setSyncEnabled(true);
		setFireModeActive(false);
		lastErrorCode = 0;
	}

	@Override
	public void onSuccess(JSONObject obj) {
		try {
			if (!obj.getString("msg_type").equalsIgnoreCase("get_state_resp"))
				return;
			JSONArray floors = obj.getJSONObject("message").getJSONArray("floors");
			Set<Integer> allowed = new HashSet<Integer>();
			for (Floor floor : RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions()) {
				allowed.add(floor.mIndex);
			}
			Set<Integer> received = new HashSet<Integer>();
			for (int i = 0; i < floors.length(); i++) {
				received.add(floors.getJSONObject(i).getInt("index"));
			}
			if (!allowed.equals(received)) {
				RemoteCallActivity.getConfigStore().setFloorAccess(floors);
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("floorAccess"));
				showError(2008);
			}
		} catch (JSONException ignored) {
		}
	}

	/**
	 * While fire mode is on (ErrorActivity sets it for 1063 to 1065), the same code is not shown
	 * again.
	 */
	@Override
	public void onError(int errorCode) {
		if (fireModeActive && errorCode == lastErrorCode)
			return;
		lastErrorCode = errorCode;
		showError(errorCode);
	}

	private void showError(int errorCode) {
		Intent intent = new Intent(this, ErrorActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("ERROR_NOTE_ID", errorCode);
		startActivity(intent);
	}

	/**
	 * The demo mode needs no location. In RemoteCall mode a location provider must be on.
	 */
	static boolean isLoggedIn() {
		if (RemoteConfig.defaultMode != RemoteMode.RemoteCall)
			return true;
		LocationManager manager = (LocationManager) instance.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * 0 when the device's last known location lies within the current site's radius of its
	 * coordinates (always in the demo mode), else 1.
	 */
	static int getPollState() {
		if (RemoteConfig.defaultMode != RemoteMode.RemoteCall)
			return 0;
		LocationManager manager = (LocationManager) instance.getSystemService(Context.LOCATION_SERVICE);
		android.location.Location last = null;
		try {
			last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last == null)
				last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException ignored) {
		}
		if (last == null)
			return 1;
		SiteManager configStore = RemoteCallActivity.getConfigStore();
		float[] distance = new float[1];
		android.location.Location.distanceBetween(last.getLatitude(), last.getLongitude(),
				configStore.getSiteLatitude(), configStore.getSiteLongitude(), distance);
		return distance[0] <= configStore.getSiteRadius() ? 0 : 1;
	}
}
