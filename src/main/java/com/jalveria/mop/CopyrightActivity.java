package com.jalveria.mop;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jalveria.democall.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CopyrightActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_copyright);

		TextView copyrightTextView = (TextView) findViewById(R.id.copyright);

		StringBuilder copyrightString;

		// get copyright text from copyright.txt in assets
		try {
            copyrightString = new StringBuilder();
			InputStream stream = getAssets().open("copyright.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stream));
			String nextLine;

			// readLine drops line terminators, so a newline is added back after every line to keep
			// the file's layout; an empty file leaves the text empty.
			while ((nextLine = reader.readLine()) != null) {
                copyrightString.append(nextLine);
                copyrightString.append("\n");
			}
			reader.close();

			// The text is set only after the whole file is read, so if opening or reading fails
			// the view keeps whatever the layout gave it.
			copyrightTextView.setText(copyrightString);
		} catch (IOException ignored) {
		}

	}

	/**
	 * Pause and resume are both forwarded to MOPApplication, which lets it track whether any of
	 * its screens is in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		((MOPApplication) getApplication()).onActivityPaused();
	}

	@Override
	protected void onResume() {

		super.onResume();
		((MOPApplication) getApplication()).onActivityResumed();

	}
}
