/*
 * Looks a card up by phone number and returns it to the host activity. The field formats the
 * number as it is typed. Pressing Done strips the number to digits and sends the request, and
 * onResponse or onErrorResponse close the progress dialog. A found card finishes the activity with
 * the card data as its result, after a last-name check when the server asks for one.
 */
package com.bririra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;
import com.bririra.ui.ThemeHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CardLookupFragment extends Fragment
	implements Response.Listener<JSONObject>,
	Response.ErrorListener {
	
	public static final String TAG = "CardLookupFragment";

	private ProgressDialog mProgressDialog;

	private View mRootView;
	private EditText mCardPhoneNumber;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if(mRootView == null) {

			mRootView = inflater.inflate(R.layout.fragment_card_lookup, container, false);
			mCardPhoneNumber = (EditText) mRootView.findViewById(R.id.card_phone_number);
			ThemeHelper.decorate((ViewGroup) mRootView);
		
			// The watcher inserts formatting characters while typing, and the submit listener
			// removes them again.
			mCardPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
			mCardPhoneNumber.setOnEditorActionListener(mPhoneSubmitListener);
		
		}
		
		return mRootView;
	
	}
	
	private void runPhoneNumber(String phoneNumber) {

		//start request
		mProgressDialog = ProgressDialog.show(getActivity(),
			"Please wait ...", "Looking up card ...", true);
		
		// phoneNumber holds digits only: a field showing (555) 010-2000 arrives as 5550102000 and
		// requests /altcarduser/5550102000.
		String endPoint = String.format("/altcarduser/%s", phoneNumber);
		
		VolleyManager.instance().dispatch(new APIRequest(Request.Method.GET,
			endPoint, null, this, this));
		
	}

	@Override
	public void onErrorResponse(VolleyError error) {

		Log.e(TAG, "Response error: ", error);
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// On any error the field is emptied before the dialog shows.
		mCardPhoneNumber.setText("");
		// Display an error dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("There was an error");
		// A null message or uknown_error shows the generic text; other messages are shown
		// unchanged.
		String msg = (error.getMessage() == null || error.getMessage().equals("uknown_error")) ? "Could not find card information" : error.getMessage();
		alert.setMessage(msg);
		alert.setPositiveButton("Ok", null);
		alert.show();

	}

	@Override
	public void onResponse(final JSONObject response) {

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		
		try {
			
			//check if this user needs verification
			if(response.has("requires_verification") && response.getString("requires_verification").equals("Y")) {
				
				//prompt user for last name
				final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				final EditText input = new EditText(getActivity());
				
				alert.setTitle("Verification");
				alert.setMessage("Please verify the last name associated with this card.");

				alert.setView(input);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							
							// This comparison is case-sensitive; on a mismatch the dialog simply
							// closes and the activity stays open.
							if(input.getText().toString().equals(response.getString("last_name"))) {
								// Close this activity and return the user data
								Intent dataIntent = new Intent();
								dataIntent.putExtra("USER_DATA", response.toString());
								getActivity().setResult(Activity.RESULT_OK, dataIntent);
								getActivity().finish();
							}
							
						} catch (JSONException err) {
							Log.e(TAG, "JSON: ", err);
							
						}
					
					}
					
				});
				alert.show();
				
			}
			else
			{
				// Close this activity and return the user data
				Intent dataIntent = new Intent();
				dataIntent.putExtra("USER_DATA", response.toString());
				getActivity().setResult(Activity.RESULT_OK, dataIntent);
				getActivity().finish();
			}

		} catch (JSONException err) {
			// Malformed JSON is only logged, leaving the screen open with the progress dialog
			// already closed.
			Log.e(TAG, "JSON error: ", err);
		}

	}

	private final TextView.OnEditorActionListener mPhoneSubmitListener
		= new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {

			if (actionId == EditorInfo.IME_ACTION_DONE) {
				// \D matches any non-digit, so spaces, dashes and brackets are removed before the
				// lookup.
				runPhoneNumber(mCardPhoneNumber.getText().toString().replaceAll("[\\D]", ""));
			}
			
			// Returning false leaves the action unconsumed so the default keyboard handling still
			// runs.
			return false;

		}

	};

}
