/*
 * Persists app settings in the private SharedPreferences file "mop_preferences". Each setter opens
 * a new editor, writes one key and calls apply(), which updates the in-memory values at once and
 * writes to disk in the background. Each getter reads its key with a fallback default. The API
 * version getters read "major.minor" text and split it at the first dot, so the default "1.15"
 * yields major 1 and minor 15.
 */
package com.jalveria.mop;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class MopPreferences {
	/**
	 * These are the values stored under "uitype" by setUiType. They are instance constants, so
	 * they are read through an object rather than the class.
	 */
	final public int UI_LIST = 1;
	final public int UI_SLIDER = 2;
	/**
	 * These are the fallback version strings used while no value is stored. Each must hold a dot
	 * with digits on both sides, or the version getters below throw.
	 */
	private final String commonApiVersionDefault = "1.15";
	private final String mopApiVersionDefault = "1.15";
	final private String mopApiMinimumDefault = "1.5";
	final private String commonApiMinimumDefault = "1.5";
	
	private final SharedPreferences preferences;
	/**
	 * Every setter reassigns this, so no edits carry over between calls.
	 */
	private SharedPreferences.Editor editor; 


	public MopPreferences(Application app){
		preferences = app.getSharedPreferences("mop_preferences", Context.MODE_PRIVATE);
	}
	
	
	public int getMinimumCommonApiMajor(){
		String tmp = preferences.getString("mimimum_common_api_version", commonApiMinimumDefault);
		// Takes the text before the first dot, so "1.5" gives 1. A value with no dot makes indexOf
		// return -1 and substring throw, and non-digit text makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(tmp.substring(0, tmp.indexOf(".")));
	}

	public void setUiType(int val) {
		this.editor = preferences.edit();
		editor.putInt("uitype", val);
		editor.apply();
	}
	
	public void setRecentCallHelp(boolean val) {
		this.editor = preferences.edit();
		editor.putBoolean("recentCallHelp", val);
		editor.apply();
	}

	public int getMinimumCommonApiMinor(){
		String tmp = preferences.getString("mimimum_common_api_version", commonApiMinimumDefault);
		// Takes everything after the first dot, so "1.5" gives 5 and "1.15" gives 15. The minor
		// part is read as a whole number, not as a decimal fraction.
		return Integer.parseInt(tmp.substring(tmp.indexOf(".") + 1, tmp.length()));
	}
	

	public void setFavoriteCallHelp(boolean val) {
		this.editor = preferences.edit();
		editor.putBoolean("favoriteCallHelp", val);
		editor.apply();
	}
	
	public int getMinimumMopApiMajor(){
		String tmp = preferences.getString("minimum_mop_api_version", mopApiMinimumDefault);
		return Integer.parseInt(tmp.substring(0, tmp.indexOf(".")));
	}

	public void setTermsAccepted(boolean val) {
		this.editor = preferences.edit();
		editor.putBoolean("terms_accepted", val);
		editor.apply();
	}
	
	public int getMinimumMopApiMinor(){
		String tmp = preferences.getString("minimum_mop_api_version", mopApiMinimumDefault);
		return Integer.parseInt(tmp.substring(tmp.indexOf(".") + 1, tmp.length()));
	}

	public void setHasRegistered(boolean val) {
		this.editor = preferences.edit();
		editor.putBoolean("hasRegistered", val);
		editor.apply();
	}
	
	public int getCommonApiMajor(){
		String tmp = preferences.getString("common_api_version", commonApiVersionDefault);
		return Integer.parseInt(tmp.substring(0, tmp.indexOf(".")));
	}

	public void setCollectUserData(boolean val) {
		this.editor = preferences.edit();
		editor.putBoolean("collectUserData", val);
		editor.apply();
	}
	
	public int getCommonApiMinor(){
		String tmp = preferences.getString("common_api_version", commonApiVersionDefault);
		return Integer.parseInt(tmp.substring(tmp.indexOf(".") + 1,tmp.length()));
	}
	

	public void setUseSounds(boolean val) 
	{
		this.editor = preferences.edit();
		editor.putBoolean("use_sounds", val);
		editor.apply();
	}
	
	public int getMopApiMajor(){
		String tmp = preferences.getString("mop_api_version", mopApiVersionDefault);
		return Integer.parseInt(tmp.substring(0, tmp.indexOf(".")));
	}

	
	public int getMopApiMinor(){
		String tmp =preferences.getString("mop_api_version", mopApiVersionDefault);
		return Integer.parseInt(tmp.substring(tmp.indexOf(".")+1, tmp.length()));
	}
	

	public boolean isRecentCallHelp() {
		return preferences.getBoolean("recentCallHelp", false);
	}

	public boolean isFavoriteCallHelp() {
		return preferences.getBoolean("favoriteCallHelp", false);
	}
	

	/**
	 * UI type defaults to UI_LIST until set.
	 */
	public int getUiType() {
		return preferences.getInt("uitype", UI_LIST);
	}

	public boolean isTermsAccepted() {
		return preferences.getBoolean("terms_accepted", false);
	}
	

	public boolean isHasRegistered() {
		return preferences.getBoolean("hasRegistered", false);
	}

	public boolean isCollectUserData() {
		// Unlike the other flags, data collection and sounds default to true when nothing is
		// stored.
		return preferences.getBoolean("collectUserData", true);
	}


	public boolean isUseSounds() {
		return preferences.getBoolean("use_sounds", true);
	}
}
