/*
 * Shows the saved sites in a list backed by SiteAdapter and lets the user pick, add, rename or
 * delete one. Tapping a site stores it in the shared SiteManager, hides the list and starts
 * RemoteCallActivity.resumeSync. That activity's reply then replaces this task with the floor
 * screen. The back key re-selects the site saved in currentSiteId before finishing.
 * contextMenuPosition carries the long-pressed row to the rename and delete handlers, which run
 * later. Sync is switched off in onCreate and again in every onResume.
 */
package com.jalveria.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jalveria.democall.R;

public class MultiSiteActivity extends Activity {
	ListView siteList;

	private UIKoneLabel headerLabel;
	private UIKoneLabel connectingLabel;
	private ProgressBar connectingProgress;
	private SiteAdapter siteAdapter;
	private ImageButton settingsButton;
	/**
	 * The site that back restores. onCreate loads it from the config store, and selectSite
	 * replaces it only once the login check passes.
	 */
	private int currentSiteId = 9999;

	/**
	 * List position of the row last long-pressed. The long-click listener writes it; the context
	 * menu and the delete dialog read it after they close.
	 */
	int contextMenuPosition = 9999;

	/**
	 * Used when no user is logged in while in RemoteCall mode. The positive button opens the
	 * system location settings screen.
	 */
	private void showLocationSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_DARK);
		// With cancelable false, back and outside touches do not dismiss the dialog, so only one
		// of the two buttons closes it.
		builder.setMessage(R.string.ENABLE_LOCATION_SETTINGS)
				.setCancelable(false).setTitle(R.string.LOCATION_HEADER)
				.setPositiveButton(R.string.GO_LOCATION_SETTINGS,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
								dialog.dismiss();
							}
						});
		builder.setNegativeButton(R.string.CANCEL_LOCATION_SETTINGS,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * SettingsActivity opens a floor screen only when STARTED is 1. With 2, saving there just
	 * returns here.
	 */
	void openSettings() {
		Intent settingsActivity = new Intent(this, SettingsActivity.class);
		settingsActivity.putExtra("STARTED", 2);
		startActivity(settingsActivity);
	}

	/**
	 * Receives the adapter item id, which is the site id. An id of 9999 is the add-site row: it
	 * clears the current site and opens registration.
	 */
	void selectSite(int siteId) {
		if(siteId == 9999) {
			// Add new site
			RemoteCallActivity.getConfigStore().clearCurrentSite();
			Intent registerActivity = new Intent(this, RegisterActivity.class);
			startActivity(registerActivity);
			return;
		}
		
		if (!MOPApplication.isLoggedIn()) {
			// Not logged in, can not select a site
			if (RemoteConfig.defaultMode == RemoteMode.RemoteCall) {
				showLocationSettingsDialog();	
			}
			return;
		}
		
		// Set only after the login check, so a refused selection leaves back restoring the earlier
		// site.
		currentSiteId = siteId;
				
		RemoteCallActivity.getConfigStore().selectSite(siteId);

		// Reset back-stack which is history per site only
		if(RemoteConfig.defaultMode == RemoteMode.RemoteCall) {
			MOPApplication.getInstance().clearNavigation();
		}
		
		// Must follow selectSite on the config store, because showConnecting reads the site name
		// from it.
		showConnecting();
	}


	/**
	 * Re-selects currentSiteId: the site active when this screen was created, or the last one
	 * successfully chosen here.
	 */
	void leaveWithCurrentSite(View v) {
		// Re-select current site when cancelled
		RemoteCallActivity.getConfigStore().selectSite(currentSiteId);

		finish();
	}
	
	public ListView getSiteList() {
		return siteList;
	}

	void renameSite(int position) {
		siteAdapter.startEditing(position);
	}
	
	/**
	 * Turns the screen into a progress view. Once the list is hidden, no further site can be
	 * tapped while the access configuration request is pending.
	 */
	void showConnecting() {
		String msg = getString(R.string.multisite_connecting, RemoteCallActivity.getConfigStore().getSiteName());
		connectingLabel.setText(msg);

    	siteList.setVisibility(View.GONE);
    	headerLabel.setVisibility(View.GONE);
    	settingsButton.setVisibility(View.GONE);
    	connectingLabel.setVisibility(View.VISIBLE);
    	connectingProgress.setVisibility(View.VISIBLE);
		
    	// Resume synchronization for selected site
		RemoteCallActivity.getInstance().resumeSync();
	}
	
	void deleteSite(int position) {
		// removeSite's result is only acted on when it is 2. Any other value keeps this screen
		// open with the updated list.
		int result = siteAdapter.removeSite(position);
		if(result == 2) {
			// Show register view
			Intent registerActivity = new Intent(this, RegisterActivity.class);
			// NEW_TASK together with CLEAR_TASK empties the task, so registration becomes the only
			// screen left.
			registerActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			registerActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(registerActivity);
			
			// Exit multisite
			finish();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Both menu items are added with the same id (the list's view id), so the handler tells
		// them apart by title text.
		if(item.getTitle().toString().equals(getString(R.string.contextmenu_rename))) {
			renameSite(contextMenuPosition);
		}
		else if(item.getTitle().toString().equals(getString(R.string.contextmenu_delete))) {
			new AlertDialog.Builder(this)
			.setTitle(getResources().getText(R.string.delete_header))
			.setMessage(getResources().getText(R.string.delete_sure))
			.setPositiveButton(getResources().getText(R.string.delete_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					deleteSite(contextMenuPosition);
					dialog.dismiss();
				}
			}).setNegativeButton(getResources().getText(R.string.delete_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					dialog.cancel();
				}
			}).show();
		}
		else {
			return false;
		}
		
		return true;
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multisite);
		// Stops background sync while a site is being chosen. onResume repeats this because the
		// flag may have been re-enabled while the screen was away.
		MOPApplication.setSyncEnabled(false);

		siteList = (ListView) findViewById(R.id.multiSiteList);
		headerLabel = (UIKoneLabel) findViewById(R.id.multiSiteHeader);
		connectingLabel = (UIKoneLabel) findViewById(R.id.multiSiteConnecting);
		connectingProgress = (ProgressBar) findViewById(R.id.connectingProgress);

		siteAdapter = new SiteAdapter(this);
		siteList.setAdapter(siteAdapter);
		siteList.setSoundEffectsEnabled(false);
		
		// Lets siteList.showContextMenu in the long-click listener call onCreateContextMenu below.
		registerForContextMenu(siteList);
		
		// Save current site initially
		currentSiteId = RemoteCallActivity.getConfigStore().getSiteId();

		if (!MOPApplication.isLoggedIn()) {
			// Display a message saying that user need to enable location API
			if (RemoteConfig.defaultMode == RemoteMode.RemoteCall) {
				showLocationSettingsDialog();	
			}
		}
		
		siteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	MopHelper.playSoundIfEnabled(R.raw.click, getApplicationContext());
            	// The adapter's item id is the site id, so the add-site row (id 9999) reaches the
            	// registration branch of selectSite.
            	selectSite((int)id);
            }
		});
		
		siteList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        		Site site = (Site) siteList.getItemAtPosition(position);
        		// Returning true even for the add-site row consumes the long press, so that row
        		// never gets a rename or delete menu.
        		if(site != null && site.getSiteId() != 9999) {
	            	contextMenuPosition = position;
	            	siteList.showContextMenu();
        		}
            	return true;
            }
		});
		
		settingsButton = (ImageButton) findViewById(R.id.settingsButton);
		settingsButton.setSoundEffectsEnabled(false);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MopHelper.playSoundIfEnabled(R.raw.click, getApplicationContext());
				openSettings();
			}
		});
		
		// Initialize tracker
		MOPApplication.getInstance().updateState();
		RemoteCallTracker.trackContext("Site Select View");		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle(getResources().getText(R.string.contextmenu_header));
	    menu.add(0, v.getId(), 0, getResources().getText(R.string.contextmenu_rename));
	    menu.add(0, v.getId(), 0, getResources().getText(R.string.contextmenu_delete));
	    
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_settings, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always goes through leaveWithCurrentSite, so the previously active site is
			// re-selected before the activity closes.
			leaveWithCurrentSite(getCurrentFocus());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_settings:
			openSettings();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MOPApplication app = (MOPApplication) getApplication();
		app.onActivityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MOPApplication.setSyncEnabled(false);
		MOPApplication app = (MOPApplication) getApplication();
		app.onActivityResumed();
		
		// Initialize tracker
		MOPApplication.getInstance().updateState();
		RemoteCallTracker.trackContext("Site Select View");		
	}
}
