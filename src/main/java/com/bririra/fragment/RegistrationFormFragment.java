/*
 * Runs the account registration screen: it builds a validated form, fills the prefix, suffix and
 * state spinners from JSON lists kept in the "globals" shared preferences, and posts the entered
 * details to "/user". The fragment is the Volley success listener for two requests. Zip lookups
 * return city and state_short, and the registration post returns message, so onResponse tells them
 * apart by those keys. A card lookup started from the get-card action can return user data that
 * fills the fields, checks them again and advances the flipper. The progress dialog opened by
 * sendRegistration is closed by whichever registration callback arrives.
 */
package com.bririra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.zvalidation.Field;
import com.android.zvalidation.Form;
import com.android.zvalidation.validations.IsEmail;
import com.android.zvalidation.validations.IsEqualTo;
import com.android.zvalidation.validations.NotEmpty;
import com.bririra.R;
import com.bririra.activity.GetCardActivity;
import com.bririra.data.ORM;
import com.bririra.fragment.base.ESFragment;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;
import com.bririra.ui.ThemeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFormFragment extends ESFragment implements Response.Listener<JSONObject>, Response.ErrorListener {
	private static final String TAG = "RegistrationFragment";
	/**
	 * Built in buildCurrentState. Both the register button and the register menu item check
	 * isValid before anything is sent.
	 */
	private Form mForm;
	private EditText mEmail, mEmailRepeat;
	private EditText mPassword, mPasswordRepeat;
	private Spinner mPrefix;
	private EditText mFName, mMName, mLName;
	private Spinner mSuffix;
	private EditText mAddress1, mAddress2;
	private EditText mCity, mZip;
	private Spinner mState;
	private EditText mHomePhone, mMobilePhone;
	private Button mActionRegister;
	private TextView mLoyaltyCard;
	private View mActionGetCard;
	private ViewFlipper mFlipper;
	/**
	 * Stays null until the first registration is sent, which is why both callbacks check it before
	 * dismissing.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.fragment_register);
		// Without this flag Android does not call onCreateOptionsMenu, and the register menu item
		// never appears.
		setHasOptionsMenu(true);

		mbShowContent = true;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void buildCurrentState() {
		// This file holds JSON arrays under "prefixes", "suffixes" and "states". Each element is
		// an object whose "desc" string becomes one spinner label.
		final SharedPreferences prefs = getActivity().getSharedPreferences("globals", Context.MODE_PRIVATE);
		mForm = new Form(getActivity());

		ThemeHelper.decorate((ViewGroup) mRootView);

		mActionGetCard = mRootView.findViewById(R.id.action_loyalty_card);
		/* -- Account Details */
		mEmail = (EditText) mRootView.findViewById(R.id.email);
		mEmailRepeat = (EditText) mRootView.findViewById(R.id.email_repeat);
		mPassword = (EditText) mRootView.findViewById(R.id.password);
		mPasswordRepeat = (EditText) mRootView.findViewById(R.id.password_repeat);
		/* -- Name */
		mPrefix = (Spinner) mRootView.findViewById(R.id.name_prefix);
		mFName = (EditText) mRootView.findViewById(R.id.first_name);
		mMName = (EditText) mRootView.findViewById(R.id.middle_name);
		mLName = (EditText) mRootView.findViewById(R.id.last_name);
		mSuffix = (Spinner) mRootView.findViewById(R.id.name_suffix);
		/* -- Address */
		mAddress1 = (EditText) mRootView.findViewById(R.id.address1);
		mAddress2 = (EditText) mRootView.findViewById(R.id.address2);
		mZip = (EditText) mRootView.findViewById(R.id.edit_zip);
		mCity = (EditText) mRootView.findViewById(R.id.edit_city);
		mState = (Spinner) mRootView.findViewById(R.id.edit_state);
		/* Phone Numbers */
		mHomePhone = (EditText) mRootView.findViewById(R.id.home_phone);
		mMobilePhone = (EditText) mRootView.findViewById(R.id.mobile_phone);
		/* ---- Stuff */
		mActionRegister = (Button) mRootView.findViewById(R.id.action_register);
		mLoyaltyCard = (TextView) mRootView.findViewById(R.id.loyalty_card_number);
		mFlipper = (ViewFlipper) mRootView.findViewById(R.id.flipper);

		// Add the phone number formatter
		mHomePhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		mMobilePhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		List<String> lstPrefixes = new ArrayList<String>();
		// The blank first entry makes "no prefix" the default selection, and it is then sent as
		// "".
		lstPrefixes.add("");

		try {
			// A missing key yields "", which org.json cannot parse as an array. The JSONException
			// is caught, so the list keeps only the blank entry. An element without "desc" also
			// throws: earlier labels are kept and later ones are dropped.
			JSONArray json = new JSONArray(prefs.getString("prefixes", ""));
			for (int i = 0; i < json.length(); i++) {
				lstPrefixes.add(json.getJSONObject(i).getString("desc"));
			}
		} catch (JSONException err) {
			Log.e(TAG, "JSON Error: ", err);
		}

		ArrayAdapter<String> pfxAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lstPrefixes);
		pfxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPrefix.setAdapter(pfxAdapter);

		List<String> lstSuffixes = new ArrayList<String>();
		lstSuffixes.add("");

		try {
			JSONArray json = new JSONArray(prefs.getString("suffixes", ""));
			for (int i = 0; i < json.length(); i++) {
				lstSuffixes.add(json.getJSONObject(i).getString("desc"));
			}
		} catch (JSONException err) {
			Log.e(TAG, "JSON Error: ", err);
		}

		ArrayAdapter<String> sfxAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lstSuffixes);
		sfxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSuffix.setAdapter(sfxAdapter);

		// No blank entry here: whenever the list has items, position 0 is a real state. With no
		// items, sendRegistration sends the state as "".
		List<String> lstStates = new ArrayList<String>();

		try {
			JSONArray json = new JSONArray(prefs.getString("states", ""));
			for (int i = 0; i < json.length(); i++) {
				lstStates.add(json.getJSONObject(i).getString("desc"));
			}
		} catch (JSONException err) {
			Log.e(TAG, "JSON Error: ", err);
		}

		ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lstStates);
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mState.setAdapter(stateAdapter);

		Context ctx = getActivity();

		// Fields are checked in the order they are added. IsEqualTo compares the repeat box
		// against the live text of mEmail, so changing the first email makes an old repeat fail
		// again.
		mForm.addField(Field.using(mEmail).validate(NotEmpty.build(ctx)).validate(IsEmail.build(ctx)));
		mForm.addField(Field.using(mEmailRepeat).validate(NotEmpty.build(ctx)).validate(IsEqualTo.build(ctx, mEmail)));

		mForm.addField(Field.using(mPassword).validate(NotEmpty.build(ctx)));
		mForm.addField(Field.using(mPasswordRepeat).validate(NotEmpty.build(ctx)).validate(IsEqualTo.build(ctx, mPassword)));

		mForm.addField(Field.using(mFName).validate(NotEmpty.build(ctx)));
		mForm.addField(Field.using(mLName).validate(NotEmpty.build(ctx)));

		mForm.addField(Field.using(mAddress1).validate(NotEmpty.build(ctx)));
		mForm.addField(Field.using(mZip).validate(NotEmpty.build(ctx)));
		mForm.addField(Field.using(mCity).validate(NotEmpty.build(ctx)));

		// When the keyboard's next action is used on a complete zip, the city and state are filled
		// from a lookup.
		mZip.setOnEditorActionListener(createZipListener());

		mActionGetCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GetCardActivity.class);
				// This request code must equal the one tested in onActivityResult, or the returned
				// user data is ignored.
				startActivityForResult(intent, (666 * 1000));
				// Called right after starting the activity so that the slide animation applies to
				// this transition.
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		mActionRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mForm.isValid()) {
					sendRegistration();
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_register, menu);

		for (int i = 0; i < menu.size(); i++) {
			ThemeHelper.forceDecorate(menu.getItem(i));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = false;

		switch (item.getItemId()) {
			case R.id.action_register: {
				if (mForm.isValid()) {
					sendRegistration();
				}
				// The item counts as handled even when validation fails, so super never sees a
				// register click.
				bReturn = true;
			}
				break;

			default:
				break;
		}

		// Only items not matched above reach the superclass handler.
		return bReturn ? bReturn : super.onOptionsItemSelected(item);
	}

	private final TextView.OnEditorActionListener createZipListener() {
		return new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The lookup runs only on the next action with exactly five characters. For
				// example, "12345" dispatches and "1234" does not. Returning false lets the
				// default next-field focus move still happen.
				if ((actionId == EditorInfo.IME_ACTION_NEXT) && (v.getText().length() == 5)) {
					dispatchZip(v.getText().toString());
				}

				return false;
			}
		};
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("There was an error");
		// A null message, or that placeholder error code, shows the generic advice. Any other
		// message from the error is shown as it is.
		alert.setMessage((error.getMessage() == null || error.getMessage().equals("uknown_error")) ? "Please check your information and try again" : error.getMessage());
		alert.setPositiveButton("Ok", null);
		alert.show();
	}

	@Override
	public void onResponse(JSONObject response) {
		// Zip lookup results also arrive here, when there may be no dialog or only one already
		// dismissed.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// Both keys present mark a zip lookup result. Registration success is recognised by
		// "message" only when these keys are absent.
		if (response.has("city") && response.has("state_short")) {
			// We are using this to find zipcodes
			try {
				mCity.setText(response.getString("city"));
				String state = response.getString("state_short");

				if (!state.isEmpty()) {
					for (int i = 0; i < mState.getCount(); i++) {
						// The match ignores case, so "ca" selects an entry "CA". If no label
						// matches, the current selection is left unchanged.
						if (state.toLowerCase().equals(mState.getItemAtPosition(i).toString().toLowerCase())) {
							mState.setSelection(i);
							break;
						}
					}
				} else {
					// Set to first value
					mState.setSelection(0);
				}
			} catch (JSONException err) {
				Log.e(TAG, "Zip lookup", err);
			}
		} else if (response.has("message")) {
			// This fallback text is shown if the message value cannot be read as a string.
			String strDialog = "Thank you for creating an Account.";
			try {
				strDialog = response.getString("message");
			} catch (JSONException err) {
				Log.e(TAG, "Error with json in successful registration response", err);
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setMessage(strDialog);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing the dialog ends the hosting activity, which leaves registration.
					getActivity().finish();
				}
			});
			alert.show();
		}
	}

	private void dispatchZip(String zip) {
		String url = "http://zip.getziptastic.com/v2/US/" + zip;
		// The error listener is null, so a failed lookup never reaches onErrorResponse and the
		// city and state stay as they were. Success goes to onResponse through this.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, this, null);
		VolleyManager.instance().dispatch(request);
	}

	/**
	 * Builds the POST body. Empty optional fields are left out. The prefix, suffix and state are
	 * sent as "" when nothing is selected.
	 */
	private void sendRegistration() {
		Map<String, String> params = new HashMap<String, String>();
		// getSelectedItem is null when the adapter is empty, for example when no states were
		// stored. That case is sent as "".
		params.put("name_prefix", (mPrefix.getSelectedItem() != null) ? mPrefix.getSelectedItem().toString() : "");
		params.put("first_name", mFName.getText().toString());

		if (mMName.getText().length() > 0) {
			params.put("middle_name", mMName.getText().toString());
		}

		params.put("last_name", mLName.getText().toString());
		params.put("name_suffix", (mSuffix.getSelectedItem() != null) ? mSuffix.getSelectedItem().toString() : "");
		params.put("address1", mAddress1.getText().toString());

		if (mAddress2.getText().length() > 0) {
			params.put("address2", mAddress2.getText().toString());
		}

		params.put("zip", mZip.getText().toString());
		params.put("city", mCity.getText().toString());
		params.put("state", (mState.getSelectedItem() != null) ? mState.getSelectedItem().toString() : "");

		if (mHomePhone.getText().length() > 0) {
			// The formatting watcher inserts punctuation, so everything except digits is stripped.
			// For example, "(555) 123-4567" becomes "5551234567".
			params.put("phone", mHomePhone.getText().toString().replaceAll("[\\D]", ""));
		}

		if (mMobilePhone.getText().length() > 0) {
			params.put("mobile", mMobilePhone.getText().toString().replaceAll("[\\D]", ""));
		}

		params.put("user_name", mEmail.getText().toString());
		// Only the result of APIRequest.generatePassHash goes into the parameters. The typed
		// password text is not sent as is.
		params.put("pass_hash", APIRequest.generatePassHash(mPassword.getText().toString()));

		// The id comes from the list fragment that opened this form. A missing key reads as 0, and
		// 0 is sent as "".
		long prim_loc_id = getArguments().getLong(ORM.RetailLocation.TABLE_NAME, 0);
		params.put("prim_loc_id", (prim_loc_id != 0) ? String.valueOf(prim_loc_id) : "");

		// This text is only filled by the get-card result. When it is empty the key is left out.
		if (!mLoyaltyCard.getText().toString().isEmpty()) {
			params.put("loyalty_card", mLoyaltyCard.getText().toString());
		}

		// The dialog is indeterminate and cannot be cancelled. Only onResponse or onErrorResponse
		// dismisses it.
		mProgressDialog = ProgressDialog.show(getActivity(), "Please wait ...", "Registering your new account", true);

		// This fragment is passed as both listeners, so a success and a failure each end in one of
		// the two callbacks above.
		APIRequest request = new APIRequest(Request.Method.POST, "/user", params, this, this);
		VolleyManager.instance().dispatch(request);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "Received Result");

		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == (666 * 1000)) {
				boolean hasExtra = data.hasExtra("USER_DATA");

				try {
					if (hasExtra) {
						// Each getString throws if its key is missing. Fields set before that
						// point keep their new text. Later fields, the spinner selections,
						// validation and the flip are all skipped.
						JSONObject json = new JSONObject(data.getStringExtra("USER_DATA"));

						mFName.setText(json.getString("first_name"));
						mMName.setText(json.getString("middle_name"));
						mLName.setText(json.getString("last_name"));
						mAddress1.setText(json.getString("address1"));
						mAddress2.setText(json.getString("address2"));
						mZip.setText(json.getString("zip"));
						mCity.setText(json.getString("city"));
						mHomePhone.setText(json.getString("home_phone"));
						mMobilePhone.setText(json.getString("mobile_phone"));
						mLoyaltyCard.setText(json.getString("pos_id"));

						// Select matching prefix, suffix and state
						String prefix = json.getString("name_prefix");

						// The same case-insensitive match is used for the state spinner. An empty
						// value selects position 0, which is the blank entry for prefix and suffix
						// but the first real state for states.
						if (!prefix.isEmpty()) {
							for (int i = 0; i < mPrefix.getCount(); i++) {
								if (prefix.toLowerCase().equals(mPrefix.getItemAtPosition(i).toString().toLowerCase())) {
									mPrefix.setSelection(i);
									break;
								}
							}
						} else {
							// Set to first value
							mPrefix.setSelection(0);
						}

						String suffix = json.getString("name_suffix");

						if (!suffix.isEmpty()) {
							for (int i = 0; i < mSuffix.getCount(); i++) {
								if (suffix.toLowerCase().equals(mSuffix.getItemAtPosition(i).toString().toLowerCase())) {
									mSuffix.setSelection(i);
									break;
								}
							}
						} else {
							// Set to first value
							mSuffix.setSelection(0);
						}

						String state = json.getString("state");

						if (!state.isEmpty()) {
							for (int i = 0; i < mState.getCount(); i++) {
								if (state.toLowerCase().equals(mState.getItemAtPosition(i).toString().toLowerCase())) {
									mState.setSelection(i);
									break;
								}
							}
						} else {
							// Set to first value
							mState.setSelection(0);
						}

						// The result is discarded. Registration still runs only after a later
						// isValid call succeeds from the button or the menu.
						mForm.isValid();
						// Moves the flipper to its next child once the fields are filled.
						mFlipper.showNext();
					}
				} catch (JSONException err) {
					Log.e(TAG, "JSON: ", err);
				}
			}
		}
	}
}
