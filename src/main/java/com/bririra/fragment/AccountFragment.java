/*
 * Shows an account-editing screen that loads the signed-in user from the local store, fills a form
 * with their details and sends edits to the server. onCreateView ends the activity when the "user"
 * preferences hold no user id. Otherwise it inflates the view once, loads the prefix, suffix and
 * state choices from JSON kept in the "globals" preferences, registers validations and calls
 * fillFields. sendUpdatePackage is public and not called within this class. It checks the form,
 * then dispatches up to three PUT requests for the email, the password and the profile details.
 * Each success listener updates local state, and each failure goes to onErrorResponse, which only
 * logs it.
 */
package com.bririra.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.zvalidation.Field;
import com.android.zvalidation.Form;
import com.android.zvalidation.validations.IsEmail;
import com.android.zvalidation.validations.NotEmpty;
import com.bririra.R;
import com.bririra.data.ORM;
import com.bririra.data.model.UserModel;
import com.bririra.data.model.UserRetailerGroupModel;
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

public class AccountFragment extends Fragment implements Response.ErrorListener {
    private static final String TAG = "AccountFragment";
    private View mRootView;
    private EditText mEmail, mPassword;
    private Spinner mPrefix;
    private EditText mFName, mMName, mLName;
    private Spinner mSuffix;
    private EditText mAddress1, mAddress2;
    private EditText mZip, mCity;
    private Spinner mState;
    private EditText mHomePhone, mMobilePhone;
    private Form mForm;
    /**
     * Reloaded on every onCreateView and used only by fillFields; sendUpdatePackage loads its own
     * copy.
     */
    private UserModel mUserModel;
    PhoneNumberFormattingTextWatcher mHomePhoneWatcher = new PhoneNumberFormattingTextWatcher();
    PhoneNumberFormattingTextWatcher mMobilePhoneWatcher = new PhoneNumberFormattingTextWatcher();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        JSONArray json;
        final SharedPreferences prefs = getActivity().getSharedPreferences("globals", Context.MODE_PRIVATE);
        mForm = new Form(getActivity());
        SharedPreferences userPrefs = this.getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        long userId = userPrefs.getLong("user_id", 0);
        // 0 is the default when no id is stored. In that case every "user" preference is cleared,
        // the activity is finished, and null is returned so no view is built.
        if (userId == 0) {
            SharedPreferences.Editor edit = userPrefs.edit();
            edit.clear();
            edit.commit();
            this.getActivity().finish();
            return null;
        }
        // Loaded before the widgets are set up because fillFields copies its values into them at
        // the end of this method.
        mUserModel = ORM.User.findById(userId);

        // mRootView survives across calls, so inflation and view lookups happen only the first
        // time and later calls reuse the same widgets, while mForm is rebuilt and gets its fields
        // again on each call.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_account, container, false);
            ThemeHelper.decorate((ViewGroup) mRootView);
            mEmail = (EditText) mRootView.findViewById(R.id.email);
            mPassword = (EditText) mRootView.findViewById(R.id.password);
            mPrefix = (Spinner) mRootView.findViewById(R.id.name_prefix);
            mFName = (EditText) mRootView.findViewById(R.id.first_name);
            mMName = (EditText) mRootView.findViewById(R.id.middle_name);
            mLName = (EditText) mRootView.findViewById(R.id.last_name);
            mSuffix = (Spinner) mRootView.findViewById(R.id.name_suffix);
            mAddress1 = (EditText) mRootView.findViewById(R.id.address1);
            mAddress2 = (EditText) mRootView.findViewById(R.id.address2);
            mZip = (EditText) mRootView.findViewById(R.id.edit_zip);
            mCity = (EditText) mRootView.findViewById(R.id.edit_city);
            mState = (Spinner) mRootView.findViewById(R.id.edit_state);
            mHomePhone = (EditText) mRootView.findViewById(R.id.home_phone);
            mMobilePhone = (EditText) mRootView.findViewById(R.id.mobile_phone);
        }
        mHomePhone.addTextChangedListener(mHomePhoneWatcher);
        mMobilePhone.addTextChangedListener(mMobilePhoneWatcher);
        List<String> lstPrefixes = new ArrayList<String>();
        // The blank first entry lets the user choose no prefix, and it matches an empty stored
        // prefix in fillFields.
        lstPrefixes.add("");
        try {
            // With no stored list, the default "" does not parse as a JSON array and throws
            // JSONException. The error is caught and logged, leaving only the blank entry; if the
            // failure comes mid-array, the entries added before it are kept.
            json = new JSONArray(prefs.getString("prefixes", ""));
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
            json = new JSONArray(prefs.getString("suffixes", ""));
            for (int i = 0; i < json.length(); i++) {
                lstSuffixes.add(json.getJSONObject(i).getString("desc"));
            }
        } catch (JSONException err) {
            Log.e(TAG, "JSON Error: ", err);
        }
        ArrayAdapter<String> sfxAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lstSuffixes);
        sfxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSuffix.setAdapter(sfxAdapter);

        // States get no blank entry, so the list can be empty; sendUpdatePackage handles the
        // resulting null selection.
        List<String> lstStates = new ArrayList<String>();
        try {
            json = new JSONArray(prefs.getString("states", ""));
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
        // Only email, first name, last name, first address line, zip and city are required, and
        // email must also pass the email-format check; middle name, second address line and phones
        // are not validated.
        mForm.addField(Field.using(mEmail).validate(NotEmpty.build(ctx)).validate(IsEmail.build(ctx)));
        mForm.addField(Field.using(mFName).validate(NotEmpty.build(ctx)));
        mForm.addField(Field.using(mLName).validate(NotEmpty.build(ctx)));
        mForm.addField(Field.using(mAddress1).validate(NotEmpty.build(ctx)));
        mForm.addField(Field.using(mZip).validate(NotEmpty.build(ctx)));
        mForm.addField(Field.using(mCity).validate(NotEmpty.build(ctx)));
        // Runs after all three adapters are set, because fillFields matches stored values against
        // the spinner items.
        fillFields();
        return mRootView;
    }

    private void fillFields() {
        mEmail.setText(mUserModel.userEmail);
        mFName.setText(mUserModel.userFirstName);
        mMName.setText(mUserModel.userMiddleName);
        mLName.setText(mUserModel.userLastName);
        mAddress1.setText(mUserModel.userAddress1);
        mAddress2.setText(mUserModel.userAddress2);
        mZip.setText(mUserModel.userZip);
        mCity.setText(mUserModel.userCity);
        mHomePhone.setText(mUserModel.userHomePhone);
        mMobilePhone.setText(mUserModel.userMobilePhone);
        // Matching ignores case, so a stored "DR" selects an item "Dr". The first match is
        // selected, and with no match the spinner stays at its current position.
        for (int i = 0; i < mPrefix.getCount(); i++) {
            if (mUserModel.userNamePrefix.toLowerCase().equals(mPrefix.getItemAtPosition(i).toString().toLowerCase())) {
                mPrefix.setSelection(i);
                break;
            }
        }
        for (int i = 0; i < mSuffix.getCount(); i++) {
            if (mUserModel.userNameSuffix.toLowerCase().equals(mSuffix.getItemAtPosition(i).toString().toLowerCase())) {
                mSuffix.setSelection(i);
                break;
            }
        }
        for (int i = 0; i < mState.getCount(); i++) {
            if (mUserModel.userState.toLowerCase().equals(mState.getItemAtPosition(i).toString().toLowerCase())) {
                mState.setSelection(i);
                break;
            }
        }
    }

    public void sendUpdatePackage() {
        // If any registered validation fails, nothing is sent and no local data changes.
        if (mForm.isValid()) {
            final SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
            // The user is reloaded from the store rather than taken from mUserModel, so the edits
            // below apply to a fresh object.
            long userId = prefs.getLong("user_id", 0);
            String endPoint;
            Map<String, String> params = new HashMap<String, String>();
            final UserModel model = ORM.User.findById(userId);

            // The email is compared with the stored value, and a request is sent only when it
            // differs. The new address goes into the URL path as typed, and the old one goes in
            // the parameters.
            if (!mEmail.getText().toString().equals(model.userEmail)) {
                final String newEmail = mEmail.getText().toString();
                Map<String, String> emailParams = new HashMap<String, String>();
                emailParams.put("old_user_name", model.userEmail);
                endPoint = String.format("/user/%s/name/%s",
                        model.getPrimaryKey(), mEmail.getText().toString());
                VolleyManager.instance().dispatch(
                        new APIRequest(Request.Method.PUT, endPoint, emailParams,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // The same model object is saved by the profile request's
                                        // listener below, so the new email is set on the object
                                        // both listeners save; the "user_name" preference changes
                                        // only after the server accepts it.
                                        model.userEmail = newEmail;
                                        ORM.User.save(model);
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putString("user_name", newEmail);
                                        edit.commit();
                                    }
                                }, this)
                );
            }
            // An empty password field means no password change. The text is hashed with
            // generatePassHash before sending, and the hash is stored locally only on success.
            if (mPassword.getText().length() > 0) {
                final String newPassHash = APIRequest.generatePassHash(mPassword.getText().toString());
                Map<String, String> passParams = new HashMap<String, String>();
                passParams.put("pass_hash", newPassHash);
                endPoint = String.format("/user/%s/password", model.getPrimaryKey());
                VolleyManager.instance().dispatch(
                        new APIRequest(Request.Method.PUT, endPoint, passParams,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putString("pass_hash", newPassHash);
                                        edit.commit();
                                    }
                                }, this)
                );
            }
            model.userFirstName = mFName.getText().toString();
            model.userMiddleName = mMName.getText().toString();
            model.userLastName = mLName.getText().toString();
            model.userAddress1 = mAddress1.getText().toString();
            model.userAddress2 = mAddress2.getText().toString();
            model.userZip = mZip.getText().toString();
            model.userCity = mCity.getText().toString();
            // Every non-digit is stripped, so "(555) 123-4567" is stored and sent as "5551234567";
            // the formatting watchers only shape what is displayed.
            String homePhoneNum = mHomePhone.getText().toString().replaceAll("\\D", "");
            String mobilePhoneNum  = mMobilePhone.getText().toString().replaceAll("\\D", "");
            model.userHomePhone = homePhoneNum;
            model.userMobilePhone = mobilePhoneNum;
            // The prefix and suffix lists always start with a blank entry, but the state list can
            // be empty, so a null state selection keeps the previously stored state.
            model.userNamePrefix = mPrefix.getSelectedItem().toString();
            model.userNameSuffix = mSuffix.getSelectedItem().toString();
            model.userState = (mState.getSelectedItem() != null) ? mState.getSelectedItem().toString() : model.userState;

            params.put("name_prefix", model.userNamePrefix);
            params.put("first_name", model.userFirstName);
            params.put("middle_name", model.userMiddleName);
            params.put("last_name", model.userLastName);
            params.put("name_suffix", model.userNameSuffix);
            params.put("address1", model.userAddress1);
            params.put("address2", model.userAddress2);
            params.put("city", model.userCity);
            params.put("state", model.userState);
            params.put("zip", model.userZip);
            params.put("phone", model.userHomePhone);
            params.put("mobile", model.userMobilePhone);
            // Fetches every group link for this user; the first one with a positive defaultGroup
            // supplies prim_loc_id, and if none has one, the parameter is left out of the request.
            List<UserRetailerGroupModel> lstJoins = ORM.UserRetailerGroup.getAll(
                    String.format("%s = %s", ORM.User.COLUMN_ID, model.getPrimaryKey()));

            for (UserRetailerGroupModel joinModel : lstJoins) {
                if (joinModel.defaultGroup > 0) {
                    params.put("prim_loc_id", String.valueOf(joinModel.selectedLocationIdentifier));
                    break;
                }
            }
            VolleyManager.instance().dispatch(
                    new APIRequest(Request.Method.PUT, "/user/"+model.getPrimaryKey(), params,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // The local user row is written only after the server accepts
                                    // the profile. getActivity is checked because the fragment may
                                    // have been detached by the time the response arrives.
                                    ORM.User.save(model);
                                    if (getActivity() != null) {
                                        Toast toast = Toast.makeText(getActivity(), "Account information saved", Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }
                            }, this)
            );
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Failures from all three requests end up here, and they are only logged: the user sees no
        // message and the local data stays unchanged.
        Log.e(TAG, "Error Response: ", error);
    }
}
