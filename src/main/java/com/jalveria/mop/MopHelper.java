package com.jalveria.mop;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;

/**
 * Sounds and API version checks shared by the screens.
 */
class MopHelper {

	/**
	 * Error code for a server API version outside the range this app supports; ErrorActivity shows
	 * ERROR_STRING_103 for it.
	 */
	static final int VERSION_NOT_SUPPORTED = 103;

	/**
	 * Plays the raw sound once when sounds are on in the settings.
	 */
	static void playSoundIfEnabled(int soundId, Context context) {
		MopPreferences preferences = new MopPreferences((Application) context.getApplicationContext());
		if (preferences.isUseSounds()) {
			MediaPlayer player = MediaPlayer.create(context, soundId);
			if (player != null) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						mediaPlayer.release();
					}
				});
				player.start();
			}
		}
	}

	/**
	 * Returns 0 when the common API version lies between the minimum and the current common API
	 * versions of the preferences, both included, else VERSION_NOT_SUPPORTED.
	 */
	static int checkVersionRange(String version, Application app) {
		MopPreferences preferences = new MopPreferences(app);
		return checkRange(version, preferences.getMinimumCommonApiMajor(), preferences.getMinimumCommonApiMinor(),
				preferences.getCommonApiMajor(), preferences.getCommonApiMinor());
	}

	/**
	 * The same check against the mop API versions.
	 */
	static int checkMopVersionRange(String version, Application app) {
		MopPreferences preferences = new MopPreferences(app);
		return checkRange(version, preferences.getMinimumMopApiMajor(), preferences.getMinimumMopApiMinor(),
				preferences.getMopApiMajor(), preferences.getMopApiMinor());
	}

	/**
	 * "major.minor" is compared part by part, so "1.9" lies below "1.15". A version that is not of
	 * that form is out of range.
	 */
	private static int checkRange(String version, int minMajor, int minMinor, int maxMajor, int maxMinor) {
		int dot = version.indexOf('.');
		int major, minor;
		try {
			major = Integer.parseInt(version.substring(0, dot));
			minor = Integer.parseInt(version.substring(dot + 1));
		} catch (RuntimeException e) {
			return VERSION_NOT_SUPPORTED;
		}
		boolean aboveMinimum = major > minMajor || (major == minMajor && minor >= minMinor);
		boolean belowCurrent = major < maxMajor || (major == maxMajor && minor <= maxMinor);
		return (aboveMinimum && belowCurrent) ? 0 : VERSION_NOT_SUPPORTED;
	}
}
