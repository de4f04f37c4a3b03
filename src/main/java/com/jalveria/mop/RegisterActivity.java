/*
 * Collects a server IPv4 address in four segment fields, an optional port and a three-part access
 * code, then registers a site through a chain of asynchronous server requests. Text watchers, a
 * focus listener and a delete-key listener move focus between fields, color invalid segments red
 * and keep the confirm button's state current through validateForm. confirmRegisterClick builds
 * the https URL and sends the first request; each request passes this activity as listener, and
 * onSuccess dispatches replies on msg_type through version checks, optional schema downloads,
 * certificate and credentials steps. The fields site, serverUrl and accessCodeValue carry state
 * between these steps, and onError unlocks the form and opens ErrorActivity unless exiting is set.
 */
package com.jalveria.mop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalveria.democall.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements ResponseListener{
	EditText serverAddress1;
	EditText serverAddress2;
	EditText serverAddress3;
	EditText serverAddress4;
	EditText serverPort;
	EditText accessCode1;
	EditText accessCode2;
	EditText accessCode3;
	private ProgressBar progressBar;
	UIKoneLabel serverAddressLabel;
	UIKoneLabel serverPortLabel;
	UIKoneLabel mopIdLabel;
	ImageButton confirmButton;
	private View disableTouchView;
	
	/**
	 * Used for both groups: an IP segment auto-advances focus once it reaches three characters,
	 * and each access code part must be exactly three characters for validateForm to pass.
	 */
	private final int maxSegmentLength = 3;
	/**
	 * Substituted by confirmRegisterClick when the port field is empty, which is why validateForm
	 * accepts an empty port.
	 */
	private final String defaultPort = "8080";
	/**
	 * Matches a decimal from 0 to 255 with up to three digits, leading zeros allowed: "7", "007"
	 * and "255" match, while "256" and "300" do not.
	 */
	private final String ipSegmentPattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
	/**
	 * Removes leading zeros but always keeps one character, because the lookahead forbids matching
	 * up to the end: "010" becomes "10" and "000" becomes "0".
	 */
	private final String leadingZeroPattern = "^0+(?!$)";

	/**
	 * Slide offsets, set in onCreate to 15%, 30% and 45% of the screen width, move segment fields
	 * 2 to 4 and access code parts 2 and 3 apart.
	 */
	int firstSlideOffset = 0;
	int secondSlideOffset = 0;
	private int thirdSlideOffset = 0;
	private final int animationDuration = 1000;
	private final int maxPort = 65535;
	/**
	 * Set when the port field gains focus and never cleared in this class, so once set, leaving
	 * the port empty keeps its label raised and its hint shown.
	 */
	boolean portHinted = false;
	/**
	 * Built on confirm; later stored as the site's original server URL, which the next confirm
	 * checks for duplicates, and used as the site URL outside RemoteCall mode.
	 */
	private String serverUrl = "";
	private String accessCodeValue = "";
	/**
	 * A new site is created on every confirm attempt, filled in by the version and certificate
	 * replies, and added to the config store only when the credentials reply arrives.
	 */
	private Site site = null;
	/**
	 * Set by the back key before finish so that late error callbacks neither unlock the form nor
	 * open the error screen; cleared again on each confirm.
	 */
	private boolean exiting = false;

	/**
	 * Only the text color changes; the valid branches of the watchers set it back to white.
	 */
	private void highlightError(EditText editText){
		editText.setTextColor(Color.RED);
		editText.invalidate();
	}

	/**
	 * Initiate registration flow depending on whether RemoteCall mode is in use.
	 * 
	 * @param version
	 *            Common API version
	 */
	private void startRegistration(String version) {
		ApiClient apiClient = ApiClient.instance;
		apiClient.init(getApplication());
		// In RemoteCall mode a certificate is requested first with the joined access code and the
		// common API version; other modes go straight to the credentials request.
		if (RemoteConfig.defaultMode == RemoteMode.RemoteCall) {
			apiClient.requestCert(this, accessCodeValue, version);
		} else {
			apiClient.requestCredentials(this);
		}
	}

	public void confirmRegisterClick(View currentView){
		MopHelper.playSoundIfEnabled(R.raw.click, currentView.getContext());

		currentView.setAlpha(.3f);
		exiting = false;

		if(!serverAddress1.getText().toString().isEmpty()&&!serverAddress2.getText().toString().isEmpty()&&
				!serverAddress3.getText().toString().isEmpty()&&!serverAddress4.getText().toString().isEmpty()&&
				!accessCode1.getText().toString().isEmpty()&&!accessCode2.getText().toString().isEmpty()&&
				!accessCode3.getText().toString().isEmpty()){
			
			// The keyboard is hidden before the button is disabled so the pending request is not
			// covered by input.
			hideKeyboard();
			currentView.setEnabled(false);
			
			String port = "";
			if(serverPort.getText().toString().length() == 0){
				port = defaultPort;			
			}else{
				port = serverPort.getText().toString();
			}
			
			site = RemoteCallActivity.getConfigStore().createSite();
			progressBar.setVisibility(View.VISIBLE);
			
			String serverIpAddress =
					// Remove leading zeros from the IP addresses
					serverAddress1.getText().toString().replaceFirst(leadingZeroPattern, "") + 
					"." + 
					serverAddress2.getText().toString().replaceFirst(leadingZeroPattern, "") +
					"." + 
					serverAddress3.getText().toString().replaceFirst(leadingZeroPattern, "") +
					"." + 
					serverAddress4.getText().toString().replaceFirst(leadingZeroPattern, "");
			accessCodeValue = accessCode1.getText().toString()+
					accessCode2.getText().toString()+
					accessCode3.getText().toString();
			
			// While a request is pending the cursor is hidden and a full-screen view consumes
			// every touch; onError and the empty-response branch of onSuccess undo both.
			accessCode3.setCursorVisible(false);
			disableTouchView.setVisibility(View.VISIBLE);
			disableTouchView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
						
			serverUrl = "https://" + serverIpAddress + ":" + port + "/";		

			// A URL already stored as an original server URL is rejected with error 2009 without
			// contacting the server, and the button is re-enabled here.
			if (RemoteCallActivity.getConfigStore().hasOriginalServerUrl(serverUrl)) {
				onError(2009);
				currentView.setEnabled(true);
				currentView.setAlpha(1.0f);
			} else {
				ApiClient apiClient = ApiClient.instance;
				apiClient.init(getApplication());
				// First step of the request chain; the reply is handled in onSuccess.
				apiClient.requestMopVersion(this, serverUrl);
			}
		}else{			
			currentView.setEnabled(true);
			currentView.setAlpha(1.0f);
		}
	}

	/**
	 * Must run after onCreate has computed the slide offsets, otherwise every field would animate
	 * to zero.
	 */
	private void animateSegments(){
		serverAddress2.animate().setDuration(animationDuration).translationX(firstSlideOffset);
		serverAddress3.animate().setDuration(animationDuration).translationX(secondSlideOffset);
		serverAddress4.animate().setDuration(animationDuration).translationX(thirdSlideOffset);
		serverAddressLabel.animateUp(true);
	}
	
	/**
	 * Asks the newly registered site's server for its API versions.
	 */
	void requestSiteApiVersion() {
		// Called only after the credentials reply has added and saved the new site.
		ApiClient apiClient = ApiClient.instance;
		apiClient.init(getApplication());
		apiClient.requestApiVersion(this);
	}

	/**
	 * On delete-key down in an empty field, focus moves back to the previous field and that field
	 * loses its last character, so holding delete walks back across fields. Example: segment 3
	 * empty and segment 2 "168" gives focus to segment 2 with "16". The event is consumed only in
	 * those cases; in segment 1 only the color is reset and the key is handled normally.
	 */
	private final View.OnKeyListener backKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = false;
			if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN){
				if(serverAddress1.isFocused()){
					serverAddress1.setTextColor(Color.WHITE);
				}else if(serverAddress2.isFocused()&&serverAddress2.length()==0){
					serverAddress1.requestFocus();
					serverAddress1.setTextColor(Color.WHITE);
					if(serverAddress1.length()>0){
						serverAddress1.setText(serverAddress1.getText().subSequence(0, serverAddress1.length()-1));
						// setSelection keeps the cursor at the end of the shortened text.
						serverAddress1.setSelection(serverAddress1.length());
					}
					result = true;
				}else if(serverAddress3.isFocused()&&serverAddress3.length()==0){
					serverAddress2.requestFocus();
					serverAddress2.setTextColor(Color.WHITE);
					if(serverAddress2.length()>0){
						serverAddress2.setText(serverAddress2.getText().subSequence(0, serverAddress2.length()-1));
						serverAddress2.setSelection(serverAddress2.length());
					}
					result = true;
				}else if(serverAddress4.isFocused()&&serverAddress4.length()==0){
					serverAddress3.requestFocus();
					serverAddress3.setTextColor(Color.WHITE);
					serverAddress4.setTextColor(Color.WHITE);
					if(serverAddress3.length()>0){
						serverAddress3.setText(serverAddress3.getText().subSequence(0, serverAddress3.length()-1));
						serverAddress3.setSelection(serverAddress3.length());
					}
					result = true;
				}else if(serverPort.isFocused()&&serverPort.length()==0){
					// The port field steps back into the last address segment, and the first
					// access code part steps back into the port, matching the forward focus order.
					serverAddress4.requestFocus();
					serverPort.setTextColor(Color.WHITE);
					serverAddress4.setTextColor(Color.WHITE);
					if(serverAddress4.length()>0){
						serverAddress4.setText(serverAddress4.getText().subSequence(0, serverAddress4.length()-1));
						serverAddress4.setSelection(serverAddress4.length());
					}
					result = true;
				}else if(accessCode1.isFocused()&&accessCode1.length()==0){
					serverPort.requestFocus();
					serverPort.setTextColor(Color.WHITE);
					if(serverPort.length()>0){
						serverPort.setText(serverPort.getText().subSequence(0, serverPort.length()-1));
						serverPort.setSelection(serverPort.length());
					}
					result = true;
				}
				else if(accessCode2.isFocused()&&accessCode2.length()==0){
					accessCode1.requestFocus();
					accessCode1.setTextColor(Color.WHITE);
					if(accessCode1.length()>0){
						accessCode1.setText(accessCode1.getText().subSequence(0, accessCode1.length()-1));
						accessCode1.setSelection(accessCode1.length());
					}
					result = true;
				}else if(accessCode3.isFocused()&&accessCode3.length()==0){
					accessCode2.requestFocus();
					accessCode2.setTextColor(Color.WHITE);
					if(accessCode2.length()>0){
						accessCode2.setText(accessCode2.getText().subSequence(0, accessCode2.length()-1));
						accessCode2.setSelection(accessCode2.length());
					}
					result = true;
				}
			}
			return result; 
		}
	};

	/**
	 * Each group (address segments, port, access code) has one floating label, raised when any
	 * field of the group gains focus and reset on blur only when every field of the group is
	 * empty.
	 */
	private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View editText, boolean isFocused) {
			if(editText.getId()==serverAddress1.getId()||editText.getId()==serverAddress2.getId()||
					editText.getId()==serverAddress3.getId()||editText.getId()==serverAddress4.getId()){
				if(isFocused){
					if (serverAddress1.getText().length() >= 0 || !serverAddressLabel.getAnimateState()) {
						serverAddressLabel.animateUp(false);
					}
				}else{
					if(serverAddress1.getText().length()==0&&serverAddress2.getText().length()==0&&
							serverAddress3.getText().length()==0&&serverAddress4.getText().length()==0){
						if(serverAddressLabel.getAnimateState()){
							serverAddressLabel.reset();
						}
					}
				}
			}else if(editText.getId()==serverPort.getId()){
				if(isFocused){
					if (serverPort.getText().length() >= 0 || !serverPortLabel.getAnimateState()) {
						serverPortLabel.animateUp(false);
						// The port hint is shown only once the port field has been focused.
						serverPort.setHint(R.string.registration_port_hint);
						portHinted = true;
					}
				}else{
					if(serverPort.getText().length()==0){
						if(serverPortLabel.getAnimateState()){
							if(!portHinted){
								serverPortLabel.reset();
								serverPort.setHint("");
							}
						}
					}
				} 
			}else if(editText.getId()==accessCode1.getId()||editText.getId()==accessCode2.getId()||
					editText.getId()==accessCode3.getId()){
				if(isFocused){
					// Focusing any access code part slides parts 2 and 3 apart by the same offsets
					// as address segments 2 and 3.
					accessCode2.animate().setDuration(animationDuration).translationX(firstSlideOffset);
					accessCode3.animate().setDuration(animationDuration).translationX(secondSlideOffset);
					if (accessCode1.getText().length() >= 0 || !mopIdLabel.getAnimateState()) {
						mopIdLabel.animateUp(false);
					}
				}else{
					if(accessCode1.getText().length()==0&&accessCode2.getText().length()==0&&
							accessCode3.getText().length()==0){
						if(mopIdLabel.getAnimateState()){
							mopIdLabel.reset();
						}
					}
				}
			}
		}
	};

	/**
	 * An empty segment counts as valid so a partly filled form is not flagged. One trailing period
	 * is dropped before matching, because typing "." is how a segment is ended: "25." checks as
	 * "25". A failing segment such as "260" also shows a toast with the error sound each time it
	 * is checked.
	 */
	final boolean isValidIpSegment(String input){
		boolean result = false;
		if(input.length()>0){
			if (input.charAt(input.length() - 1) == ('.')) {
				input = input.substring(0,input.length()-1);
			}
			
			Pattern p = Pattern.compile(ipSegmentPattern); 
			Matcher m = p.matcher(input);

			if(m.matches()){
				result = true;
			}else{
				showToast(getResources().getString(R.string.ip_range));
			}
		}else{
			result = true;
		}
		return result;		
	}
	
	/**
	 * The toast is placed at the top of the screen and is always paired with the error sound.
	 */
	final void showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
		MopHelper.playSoundIfEnabled(R.raw.error, getApplicationContext());
	}
		
	/**
	 * Shared by the four segments and the port, so the focused field, not the Editable, decides
	 * which field is checked.
	 */
	private final TextWatcher addressWatcher = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
			//remove trailing period
			if (s.length() > 0) {
				if (s.charAt(s.length() - 1) == ('.')) {
					s.delete(s.length() - 1 , s.length());
				}
			}
			
			// After an auto-advance the focused field may be the next one, so this can check a
			// different field from the one just edited.
			if (serverAddress1.isFocused()) {
				if (isValidIpSegment(serverAddress1.getText().toString())) {
					serverAddress1.setTextColor(Color.WHITE);
				} else {
					highlightError(serverAddress1);
				}
			} else if (serverAddress2.isFocused()) {
				if (isValidIpSegment(serverAddress2.getText().toString())) {
					serverAddress2.setTextColor(Color.WHITE);
				} else {
					highlightError(serverAddress2);
				}
			} else if (serverAddress3.isFocused()) {
				if (isValidIpSegment(serverAddress3.getText().toString())) {
					serverAddress3.setTextColor(Color.WHITE);
				} else {
					highlightError(serverAddress3);
				}
			} else if (serverAddress4.isFocused()) {
				if (isValidIpSegment(serverAddress4.getText().toString())) {
					serverAddress4.setTextColor(Color.WHITE);
				} else {
					highlightError(serverAddress4);
				}
			} else if (serverPort.isFocused()) {
				if (isValidPort(serverPort.getText().toString())) {
					serverPort.setTextColor(Color.WHITE);
				} else {
					highlightError(serverPort);
				}
			}
			// Run after every edit so the confirm button always reflects the current form.
			validateForm();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2,	int arg3) {
		}
		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			if(s.length()>0){
				// A segment is ended by reaching three characters or by a typed period. Example:
				// typing "2" after "19" gives "192", which is valid, so focus moves to the next
				// segment; "300" stays focused and turns red.
				if(s.length()==maxSegmentLength||s.charAt(s.length() - 1) == ('.')){
					if(serverAddress1.isFocused()){
						if(isValidIpSegment(serverAddress1.getText().toString())){
							serverAddress1.setTextColor(Color.WHITE);
							serverAddress2.requestFocus();
						}else{
							highlightError(serverAddress1);
						}
					}else if(serverAddress2.isFocused()){
						if(isValidIpSegment(serverAddress2.getText().toString())){
							serverAddress2.setTextColor(Color.WHITE);
							serverAddress3.requestFocus();
						}else{
							highlightError(serverAddress2);
						}
					}else if(serverAddress3.isFocused()){
						if(isValidIpSegment(serverAddress3.getText().toString())){
							serverAddress3.setTextColor(Color.WHITE);
							serverAddress4.requestFocus();
						}else{
							highlightError(serverAddress3);
						}
					}else if(serverAddress4.isFocused()){
						if(isValidIpSegment(serverAddress4.getText().toString())){
							serverAddress4.setTextColor(Color.WHITE);
							serverPort.requestFocus();
						}else{
							highlightError(serverAddress4);
						}
					}
				}
				// The port is checked at five characters: "65535" moves focus to the first access
				// code part, while "70000" stays red and shows the port-range toast.
				if(s.length()==5&&serverPort.isFocused()){
					if(isValidPort(serverPort.getText().toString())){					
						serverPort.setTextColor(Color.WHITE);
						accessCode1.requestFocus();
					}else{
						highlightError(serverPort);
						serverPort.requestFocus();
						showToast(getResources().getString(R.string.port_range));
					}
				}
			}
			validateForm();
		}
	};

	/**
	 * Returns true, and enables the confirm button, only when all four segments are filled and
	 * valid, every access code part has exactly three characters and the port is empty or at most
	 * 65535; in any other case the button is disabled and dimmed.
	 */
	boolean validateForm(){

		boolean isValidIp = false;
		boolean isValidPort = false;

		if(!serverAddress1.getText().toString().isEmpty()&&
				!serverAddress2.getText().toString().isEmpty()&&
				!serverAddress3.getText().toString().isEmpty()&&
				!serverAddress4.getText().toString().isEmpty()&&
				accessCode1.length()==maxSegmentLength&&
				accessCode2.length()==maxSegmentLength&&
				accessCode3.length()==maxSegmentLength){

			// do every single check to highlight invalid segments
			boolean isValidAddress1 = false;
			boolean isValidAddress2 = false;
			boolean isValidAddress3 = false;
			boolean isValidAddress4 = false;

			isValidAddress1 = isValidIpSegment(serverAddress1.getText().toString());
			// isValidIpSegment is on the left of each && so every segment is checked even after an
			// earlier one failed, while isValidAddress4 ends up true only if all four passed.
			isValidAddress2 = isValidIpSegment(serverAddress2.getText().toString()) && isValidAddress1;
			isValidAddress3 = isValidIpSegment(serverAddress3.getText().toString()) && isValidAddress2;
			isValidAddress4 = isValidIpSegment(serverAddress4.getText().toString()) && isValidAddress3;
			
			if (isValidAddress4) {
				isValidIp = true;
			}

			// check port
			if(serverPort.getText().toString().length() > 0){
				if(Integer.parseInt(serverPort.getText().toString()) <= maxPort){
					isValidPort = true;
				}
			} else if (serverPort.getText().toString().length() == 0) {
				isValidPort = true;
			}
		}

		if(isValidIp&&isValidPort){
			confirmButton.setEnabled(true);
			confirmButton.setAlpha(1f);			
		}else{
			confirmButton.setEnabled(false);
			confirmButton.setAlpha(.3f);
		}
		return isValidIp&&isValidPort;
	}

	/**
	 * Unlike validateForm, an empty port is invalid here; the address watcher calls this only
	 * while the port field is focused. Example: "8080" is valid, "65536" is not.
	 */
	final boolean isValidPort(String port){
		boolean result = false;
		if(port.length()>0){
			if(Integer.parseInt(port)<=maxPort){
				result = true;
			}			
		}
		return result;
	}
	
	/**
	 * Filling a part with three characters moves focus from part 1 to 2 and from 2 to 3; part 3
	 * keeps focus so the done action can submit. validateForm runs in both onTextChanged and
	 * afterTextChanged.
	 */
	private final TextWatcher accessCodeWatcher = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			validateForm();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		}
		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			if (s.length() > 0) {
				if (s.length() == maxSegmentLength) {
					if (accessCode1.isFocused()) {
						accessCode2.requestFocus();
					} else if (accessCode2.isFocused()) {
						accessCode3.requestFocus();
					}
				}
			}
			validateForm();
		}
	};

	/**
	 * The window token of the last access code part is used to hide the soft keyboard.
	 */
	private void hideKeyboard(){
		((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE))
		.hideSoftInputFromWindow(accessCode3.getWindowToken(), 0);
	}
	
	/**
	 * The progress bar is not hidden here; onResume hides it when this activity returns from the
	 * error screen.
	 */
	@Override
	public void onError(int code) {
		if (!exiting) {

			confirmButton.setAlpha(1.0f);
			confirmButton.setEnabled(true);
			accessCode3.setCursorVisible(true);
			disableTouchView.setVisibility(View.INVISIBLE);
			disableTouchView.setOnTouchListener(null);
			Intent detailsIntent = new Intent(this, ErrorActivity.class);
			detailsIntent.putExtra("ERROR_NOTE_ID", code);
			startActivity(detailsIntent);
		}
	}
	
	
	/**
	 * The touch-blocking view stays visible, so the form remains locked after success; the
	 * registered flag is kept in preferences.
	 */
	private void showSuccess() {
		MopPreferences preferences = new MopPreferences(getApplication());
		TextView success = (TextView) findViewById(R.id.successText);

		success.setText(getResources().getText(R.string.registration_succesful));

		success.setVisibility(View.VISIBLE);
		confirmButton.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);

		preferences.setHasRegistered(true);
	}


	/**
	 * Every reply must hold message, msg_type, version and status; a missing key or wrong type
	 * throws JSONException, which hides the spinner and reports error 2001. A non-zero status is
	 * passed on unchanged as the error code.
	 */
	@Override
	public void onSuccess(JSONObject response) {
		if (response != null && response.length() != 0){
			try {
				JSONObject jsonMessage = response.getJSONObject("message");
				String msgType = response.getString("msg_type");
				// The version value is unused; reading it makes a response without "version" throw
				// JSONException, which is shown as error 2001.
				response.getDouble("version");
				int status = response.getInt("status");
				if (status != 0) {
					progressBar.setVisibility(View.INVISIBLE);
                    onError(status);
				} else {
					// api_mop is checked before api_common, so a reply holding both takes the mop
					// path.
					if (msgType.equalsIgnoreCase("get_version_resp")) {
						if (jsonMessage.has("api_mop")) {
							String mopApi = jsonMessage.getString("api_mop");
							// A non-zero result from the range check is used directly as the error
							// code.
							int mopVersionCheck = MopHelper.checkMopVersionRange(mopApi, getApplication());
							if (mopVersionCheck != 0) {
								onError(mopVersionCheck);
							} else {
								site.setMopApiVersion(mopApi);
								// The schema is downloaded only when the store lacks this version;
								// otherwise registration finishes at once with success and a sync.
								if (!RemoteCallActivity.getConfigStore().hasMopApi(mopApi)) {
									ApiClient apiClient = ApiClient.instance;
									apiClient.init(getApplication());
									apiClient.requestSchema(this, "api_mop", true);
								} else {
									showSuccess();
									RemoteCallActivity.getInstance().startSync();
								}
							}
						} else if (jsonMessage.has("api_common")) {
							String commonApi = jsonMessage.getString("api_common");
							int versionCheck = MopHelper.checkVersionRange(commonApi, getApplication());
							if (versionCheck != 0) {
								onError(versionCheck);
							} else {
								site.setCommonApiVersion(commonApi);
								// Same pattern for the common API: a missing schema is fetched
								// first, otherwise registration continues with the already known
								// version.
								if (!RemoteCallActivity.getConfigStore().hasCommonApi(commonApi)) {
									ApiClient apiClient = ApiClient.instance;
									apiClient.init(getApplication());
									apiClient.requestSchema(this, "api_common", false);
								} else {
									startRegistration(commonApi);
								}
							}
						}
					} else if (msgType.equalsIgnoreCase("get_schema_resp")) {
						if (jsonMessage.has("name")) {
							// When the message has no "schema", commonVersion stays empty and
							// startRegistration is called with "".
							String commonVersion = "";
							String name = jsonMessage.getString("name");
							// The reply's name selects which API it belongs to; the version is
							// read from schema.properties.version.value and the schema is stored
							// under that version and made current.
							if (name.equalsIgnoreCase("api_common")) {
								if (jsonMessage.has("schema")) {
									JSONObject schemaJson = jsonMessage.getJSONObject("schema");
									JSONObject schemaProperties = schemaJson.getJSONObject("properties");
									JSONObject schemaVersionObj = schemaProperties.getJSONObject("version");
									commonVersion = schemaVersionObj.getString("value");
									String newSchema = jsonMessage.getString("schema");
									RemoteCallActivity.getConfigStore().addCommonApi(commonVersion, newSchema);
									RemoteCallActivity.getConfigStore().setCommonApiVersion(commonVersion);
								}
								startRegistration(commonVersion);
							} else if (name.equalsIgnoreCase("api_mop")) {
								if (jsonMessage.has("schema")) {
									JSONObject schemaJson = jsonMessage.getJSONObject("schema");
									JSONObject schemaProperties = schemaJson.getJSONObject("properties");
									JSONObject schemaVersionObj = schemaProperties.getJSONObject("version");
									String mopVersion = schemaVersionObj.getString("value");
									String newSchema = jsonMessage.getString("schema");
									RemoteCallActivity.getConfigStore().addMopApi(mopVersion, newSchema);
									RemoteCallActivity.getConfigStore().setMopApiVersion(mopVersion);
								}
								// The mop schema reply ends the chain with success and a sync
								// whether or not it held a schema.
								showSuccess();
								RemoteCallActivity.getInstance().startSync();
							}
						}
					}else if (msgType.equalsIgnoreCase("get_cert_resp")) {
						// A slash is appended to the server URL, and a certificate that is not
						// valid Base64 stops the chain with error 2001.
						String url = jsonMessage.getString("srv_url") + "/";
						String certStr = jsonMessage.getString("cert");
						byte[] cert = null;
						try {
							cert = Base64.decode(certStr, Base64.DEFAULT);
						} catch (IllegalArgumentException e) {
							onError(2001);
							return;
						}
						// Only RemoteCall mode takes the URL and certificate from the reply; other
						// modes keep the URL typed by the user.
						if (RemoteConfig.defaultMode == RemoteMode.RemoteCall) {
							site.setServerUrl(url);
							site.setSiteCertificate(cert);
						} else {
							site.setServerUrl(serverUrl);
							site.setSiteCertificate(new byte[10]);
						}
						// Credentials are requested next in both modes.
						ApiClient apiClient = ApiClient.instance;
						apiClient.init(getApplication());
						apiClient.requestCredentials(this);
					} else if (msgType.equalsIgnoreCase("get_credentials_resp")) {
						// The site is added to the store before its name, coordinates, token and
						// registered flag are set and saved. The original server URL stored here
						// is the one confirmRegisterClick checks to reject duplicates.
						RemoteCallActivity.getConfigStore().addSite(site);
						// set site coordinates, site name and token
						String token = jsonMessage.getString("token");
						String siteName = jsonMessage.getString("site_name");
						String coords = jsonMessage.getString("site_coordinates");
						RemoteCallActivity.getConfigStore().setSiteCoordinates(coords);
						RemoteCallActivity.getConfigStore().setSiteName(siteName);
						RemoteCallActivity.getConfigStore().setOriginalSiteName(siteName);
						RemoteCallActivity.getConfigStore().setOriginalServerUrl(serverUrl);
						RemoteCallActivity.getConfigStore().setServerToken(token);
						RemoteCallActivity.getConfigStore().setRegistered(true);
						RemoteCallActivity.getConfigStore().saveCurrentSite();
						// The mop API version is then asked for, and that reply leads to the final
						// success.
						requestSiteApiVersion();
					}
				}
			} catch (JSONException e) {
				progressBar.setVisibility(View.INVISIBLE);
				onError(2001);
			}
		}else{
			// A null or empty response counts as failure, and the confirm button is shown and
			// usable again.
			TextView text = (TextView) findViewById(R.id.successText);
			text.setText(getResources().getText(R.string.registration_failed));
			text.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setAlpha(1.0f);
			confirmButton.setEnabled(true);
			disableTouchView.setVisibility(View.INVISIBLE);
			disableTouchView.setOnTouchListener(null);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){		
		// If any sites exist the first one is selected before leaving, and exiting is set so
		// errors from still-pending requests are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (RemoteCallActivity.getConfigStore().getSiteCount() > 0) {
				RemoteCallActivity.getConfigStore().selectFirstSite();
			}
			exiting = true;
			finish();	
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The done action on the last access code part submits only when validateForm passes;
	 * otherwise it returns false and default handling runs.
	 */
	private final TextView.OnEditorActionListener doneAction = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean actionHandled = false;
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				if (validateForm()) {
					confirmRegisterClick(confirmButton);
					actionHandled = true;
				}
			}
			return actionHandled;
		}
	};
	
	/**
	 * Views must be found before the listeners are attached, since the listener fields read those
	 * views. Example for the offsets: a 1080-pixel-wide screen gives 162, 324 and 486 pixels.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_register);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		findViewById(R.id.successText).setVisibility(View.INVISIBLE);

		confirmButton = (ImageButton) findViewById(R.id.confirmButton);
		// The confirm button starts disabled and dimmed until validateForm enables it.
		confirmButton.setAlpha(.3f);
		confirmButton.setEnabled(false);
		
		serverAddressLabel = (UIKoneLabel) findViewById(R.id.serverAddressLabel);

		serverAddress1 = (EditText) findViewById(R.id.serverAddress1);
		serverAddress2 = (EditText) findViewById(R.id.serverAddress2);
		serverAddress3 = (EditText) findViewById(R.id.serverAddress3);
		serverAddress4 = (EditText) findViewById(R.id.serverAddress4);
		serverPort = (EditText) findViewById(R.id.serverPort);

		accessCode1 = (EditText) findViewById(R.id.accessCode1);
		accessCode2 = (EditText) findViewById(R.id.accessCode2);
		accessCode3 = (EditText) findViewById(R.id.accessCode3);

		serverPortLabel = (UIKoneLabel) findViewById(R.id.serverPortLabel);
		mopIdLabel = (UIKoneLabel) findViewById(R.id.mopIdLabel);

		serverAddress1.setOnFocusChangeListener(focusListener);
		serverAddress2.setOnFocusChangeListener(focusListener);
		serverAddress3.setOnFocusChangeListener(focusListener);
		serverAddress4.setOnFocusChangeListener(focusListener);
		serverPort.setOnFocusChangeListener(focusListener);
		accessCode1.setOnFocusChangeListener(focusListener);
		accessCode2.setOnFocusChangeListener(focusListener);
		accessCode3.setOnFocusChangeListener(focusListener);

		accessCode1.addTextChangedListener(accessCodeWatcher);
		accessCode2.addTextChangedListener(accessCodeWatcher);
		accessCode3.addTextChangedListener(accessCodeWatcher);

		serverAddress1.addTextChangedListener(addressWatcher);
		serverAddress2.addTextChangedListener(addressWatcher);
		serverAddress3.addTextChangedListener(addressWatcher);
		serverAddress4.addTextChangedListener(addressWatcher);
		serverPort.addTextChangedListener(addressWatcher);

		serverAddress1.setOnKeyListener(backKeyListener);
		serverAddress2.setOnKeyListener(backKeyListener);
		serverAddress3.setOnKeyListener(backKeyListener);
		serverAddress4.setOnKeyListener(backKeyListener);
		serverPort.setOnKeyListener(backKeyListener);
		accessCode1.setOnKeyListener(backKeyListener);
		accessCode2.setOnKeyListener(backKeyListener);
		accessCode3.setOnKeyListener(backKeyListener);

		progressBar = (ProgressBar) findViewById(R.id.activityView);
		progressBar.setVisibility(View.INVISIBLE);

		// Forward focus from the port through the access code parts follows the same order as the
		// auto-advance in the watchers.
		serverPort.setNextFocusForwardId(R.id.accessCode1);
		accessCode1.setNextFocusForwardId(R.id.accessCode2);
		accessCode2.setNextFocusForwardId(R.id.accessCode3);
		
		disableTouchView = findViewById(R.id.disableTouch);

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		firstSlideOffset = (int) (metrics.widthPixels * .15f);
		secondSlideOffset = (int) (metrics.widthPixels * .3f);
		thirdSlideOffset = (int) (metrics.widthPixels * .45f);

		MOPApplication.getInstance().updateState();
		
		animateSegments();

		RemoteCallTracker.trackContext("Registration View");
		
		accessCode3.setOnEditorActionListener(doneAction);
	}
		
	@Override
	protected void onPause() {
		// The application is told about pause and resume so it can track whether an activity is in
		// front.
		super.onPause();
		((MOPApplication)getApplication()).onActivityPaused();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		((MOPApplication)getApplication()).onActivityResumed();		
		// Clears a spinner left visible by an error path once the error screen is closed.
		progressBar.setVisibility(View.INVISIBLE);
		MOPApplication.getInstance().updateState();
		RemoteCallTracker.trackContext("Registration View");
	}



}
