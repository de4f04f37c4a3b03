/*
 * Launch activity that routes the user to terms, site selection, registration or a floor screen.
 * It also drives server sync as a chain of ApiClient requests whose replies all arrive in
 * onSuccess. onCreate publishes this instance and a new SiteManager through static getters the
 * other activities use, so those getters return null until it has run. resumeSync asks for the
 * access configuration and ends in openFloorScreen. startSync asks for the API version; a mismatch
 * fetches the api_common and then the api_mop schema and calls startSync again, until the stored
 * versions match.
 */
package com.jalveria.mop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.jalveria.democall.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCallActivity extends Activity implements 
		SharedPreferences.OnSharedPreferenceChangeListener, ResponseListener {
	
    private SharedPreferences preferences;
	private static RemoteCallActivity instance;
    private static SiteManager configStore;
    
	public static SiteManager getConfigStore() {
    	return configStore;
	}

	public static RemoteCallActivity getInstance() {
    	return instance;
	}
    
    /**
     * Builds a two-screen task: MultiSiteActivity with CLEAR_TASK replaces everything, and the
     * floor screen is started above it, so back from the floors lands on site selection.
     */
    private void openFloorScreen() {
		MopPreferences preferences = new MopPreferences(getApplication());

		Intent siteActivity = new Intent(this, MultiSiteActivity.class);
		siteActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		siteActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(siteActivity);

		Intent floorActivity = null;
		// For example, 5 allowed floors with UI_LIST gives FloorListActivity, 5 with any other UI
		// type gives SliderActivity, exactly 2 gives TwoFloorsActivity, and 0 or 1 gives
		// ErrorActivity.
		if (RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions().size() > 2) {
			if (preferences.getUiType() == preferences.UI_LIST) {
				floorActivity = new Intent(this, FloorListActivity.class);
			} else {
				floorActivity = new Intent(this, SliderActivity.class);
			}
		} else if (RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions().size() == 2) {
			floorActivity = new Intent(this, TwoFloorsActivity.class);
		} else {
			// Fewer than two floors, go to error screen and request
			// a configuration update
			RemoteCallActivity.getConfigStore().setConfigUpdateNeeded(true);
			floorActivity = new Intent(this, ErrorActivity.class);
			floorActivity.putExtra("ERROR_NOTE_ID", 2010);
		}

		floorActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(floorActivity);

		finish();
	}

	@Override
	public void onError(int errorId) {
		
		// Failures use the same stack as openFloorScreen: site selection at the base and the error
		// screen above it.
		Intent siteActivity = new Intent(this, MultiSiteActivity.class);
		siteActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		siteActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(siteActivity);

		Intent errorActivity = new Intent(this, ErrorActivity.class);
		errorActivity.putExtra("ERROR_NOTE_ID", errorId);
		startActivity(errorActivity);
		
		finish();
	}

	@Override
	public void onSuccess(JSONObject response) {
		try {
			// message, msg_type, version and status must all be present. Any JSONException is
			// shown as error 2001.
			JSONObject message = response.getJSONObject("message");
			String msg_type = response.getString("msg_type");
			response.getDouble("version");
			int status = response.getInt("status");

			// A nonzero server status is passed unchanged as the error note id, with registration
			// opened beneath the error screen.
			if (status != 0) {
				Intent registerActivity = new Intent(this, RegisterActivity.class);
				startActivity(registerActivity);

				Intent errorActivity = new Intent(this, ErrorActivity.class);
				errorActivity.putExtra("ERROR_NOTE_ID", status);
				startActivity(errorActivity);
				finish();
			} else {
				// Old site data is cleared before the new group configuration is stored.
				// resumeSync then fetches access configuration, so this path also ends in
				// openFloorScreen.
				if (msg_type.equalsIgnoreCase("get_group_configuration_resp")) {
					RemoteCallActivity.getConfigStore().clearCurrentSiteData();
					RemoteCallActivity.getConfigStore().setGroupConfig(message);
					resumeSync();
				}
				else if (msg_type.equalsIgnoreCase("get_access_configuration_resp")) {

					// Clearing the update flag lets the next matching version check go straight to
					// the floors.
					configStore.setFloorAccess(message.getJSONArray("floors"));
					configStore.setConfigUpdateNeeded(false);
					MOPApplication.getInstance().clearNavigation();
					
					// Everything is fine, lets show the floors for the user
					openFloorScreen();
				}
				else if (msg_type.equalsIgnoreCase("get_version_resp")) {
					// A missing api_mop or api_common key leaves an empty string, which is still
					// passed to the range checks and compared below.
					String mopVersion = "";
					if(message.has("api_mop"))
						mopVersion = message.getString("api_mop");
					String commonVersion = "";
					if(message.has("api_common"))
						commonVersion = message.getString("api_common");
						
					// The common range is checked first, and the mop range only when that returns
					// 0. The first nonzero code goes to onError.
					int compatibilityError = MopHelper.checkVersionRange(commonVersion, getApplication());
					if(compatibilityError == 0)
						compatibilityError = MopHelper.checkMopVersionRange(mopVersion, getApplication());
					
					if(compatibilityError != 0) {
						onError(compatibilityError);
					} else {
						// Compare our version with one supplied
						String myMopVersion = RemoteCallActivity.getConfigStore().getMopApiVersion();
						String myCommonVersion = RemoteCallActivity.getConfigStore().getCommonApiVersion();
						
						// Case-insensitive equality: stored "1.2" and received "1.2" proceed,
						// while any difference in either version starts the schema fetch.
						if (myMopVersion.compareToIgnoreCase(mopVersion) == 0 &&
								myCommonVersion.compareToIgnoreCase(commonVersion) == 0) {
							// All schemas match with ours
							if(RemoteCallActivity.getConfigStore().isConfigUpdateNeeded()) {
								syncGroupConfiguration();
							}
							else {
								// Everything is fine, lets show the floors for the user
								openFloorScreen();
							}
						}
						else {
							// Only api_common is requested here. The api_mop request is made from
							// the api_common schema reply.
							ApiClient client = ApiClient.instance;
							client.init(getApplication());
							client.requestSchema(this, "api_common", true);
						}
					}
				}
				else if (msg_type.equalsIgnoreCase("get_schema_resp") && message.has("name")) {
					// Check if we have this version of schema already
					String name = message.getString("name");

					if(name.equalsIgnoreCase("api_common")) {
						if(message.has("schema")) {
							JSONObject schema = message.getJSONObject("schema");
							JSONObject properties = schema.getJSONObject("properties");
							JSONObject version = properties.getJSONObject("version");
							String ver = version.getString("value");
							RemoteCallActivity.getConfigStore().setCommonApiVersion(ver);

							// The schema text is stored only for a version not already held, so a
							// repeated version is not added twice.
							if(!RemoteCallActivity.getConfigStore().hasCommonApi(ver)) {
								String strapi = message.getString("schema");
								RemoteCallActivity.getConfigStore().addCommonApi(ver, strapi);
							}
							ApiClient client = ApiClient.instance;
							client.init(getApplication());
							// If the api_common reply lacks a schema field, neither api_mop nor
							// startSync is requested and the chain stops.
							client.requestSchema(this, "api_mop", true);
							RemoteCallActivity.getConfigStore().setCommonApiVersion(ver);
						}
					}
					else if(name.equalsIgnoreCase("api_mop")) {
						if(message.has("schema")) {
							JSONObject schema = message.getJSONObject("schema");
							JSONObject properties = schema.getJSONObject("properties");
							JSONObject version = properties.getJSONObject("version");
							String ver = version.getString("value");

							if(!RemoteCallActivity.getConfigStore().hasMopApi(ver)) {
								String strapi = message.getString("schema");
								RemoteCallActivity.getConfigStore().addMopApi(ver, strapi);
							}
							RemoteCallActivity.getConfigStore().setMopApiVersion(ver);
						}
						// Runs whether or not the reply had a schema, and asks for the version
						// again so the comparison above is repeated.
						startSync();
					}					
				}				
			}
		} 
		catch (JSONException e1) {
			// Any missing key or wrong type in any branch above lands here.
			onError(2001);
		}
	}

	public void startSync() {
		ApiClient client = ApiClient.instance;
		// Unlike resumeSync, this does not call init, so ApiClient must already have been
		// initialised by an earlier call.
		client.requestApiVersion(this);
	}

	void syncGroupConfiguration() {
		ApiClient client = ApiClient.instance;
		client.requestGroupConfiguration(this);
	}

	public void resumeSync() {
		// Start new sync
		ApiClient client = ApiClient.instance;
		client.init(getApplication());
		client.requestAccessConfiguration(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_intro);

		preferences = getApplication().getSharedPreferences("mop_preferences", MODE_PRIVATE);
		preferences.registerOnSharedPreferenceChangeListener(this);

		RemoteCallTracker.startTracking(this);
		RemoteCallTracker.trackContext("Intro View");

		// Load site configurations
        configStore = new SiteManager(getApplicationContext());
		instance = this;
	}


	@Override
	protected void onPause() {
		super.onPause();
		MOPApplication app = (MOPApplication)getApplication();
		app.onActivityPaused();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MOPApplication app = (MOPApplication)getApplication();
		app.onActivityResumed();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  String key) {
		// Turning collectUserData on records a page view, and turning it off stops tracking.
		if(key.equals("collectUserData")) {
			if (sharedPreferences.getBoolean("collectUserData", false)) {
				RemoteCallTracker.trackPageView();
			} else {
				RemoteCallTracker.stopTracking();
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		MopPreferences preferences = new MopPreferences(getApplication());

		Intent next = null;
		// Checks run in order: terms, then login, then site count. With exactly one site, the
		// activity stays on the intro view while waiting for the access reply; if the client is
		// not ready, no request is made at all. With zero sites, registration is opened.
		if(!preferences.isTermsAccepted()) {
			next = new Intent(getApplication(), TermsOfUseActivity.class);
			next.putExtra("showDialog", true);
			startActivity(next);
			finish();
		}
		else if (!MOPApplication.isLoggedIn()) {
			next = new Intent(this, MultiSiteActivity.class);
			startActivity(next);
			finish();
		}
		else if (configStore.getSiteCount() == 1) {
			ApiClient client = ApiClient.instance;
			client.init(getApplication());
			if (client.isReady()) {
				configStore.selectFirstSite();
				resumeSync();
			}
		}
		else if (configStore.getSiteCount() > 1) {
			// Start site activity
			next = new Intent(this, MultiSiteActivity.class);
			startActivity(next);
			finish();
		} 
		else  {
			next = new Intent(this, RegisterActivity.class);
			startActivity(next);
            finish();
		}
	}

}
