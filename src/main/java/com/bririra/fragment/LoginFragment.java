/*
 * Drives a sign-in screen: it checks an email and password with a validation form, hashes the
 * password and passes it to ORM.User.login. On success it clears stored eCoupons, finishes the
 * host activity and runs an add_tags_action with the value logged_in. Buttons also open
 * registration, or a forgot-password dialog that posts a newly generated password and its hash to
 * a reset endpoint. The fragment is also a Volley listener. Its onResponse builds and saves a user
 * from JSON, stores the user id and password hash in preferences, and makes sure one retailer
 * group join is marked default.
 */
package com.bririra.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.zvalidation.Field;
import com.android.zvalidation.Form;
import com.android.zvalidation.validations.IsEmail;
import com.android.zvalidation.validations.NotEmpty;
import com.bririra.Config;
import com.bririra.R;
import com.bririra.activity.RegisterActivity;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.CallerModel;
import com.bririra.data.model.RetailLocationModel;
import com.bririra.data.model.RetailerGroupModel;
import com.bririra.data.model.UserModel;
import com.bririra.data.model.UserRetailerGroupModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.view.UrlImage;
import com.urbanairship.actions.ActionRunRequest;
import com.urbanairship.actions.Situation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener,
        Response.Listener<JSONObject>,
        Response.ErrorListener {

	/**
	 * Recreated on every onCreateView and given the username and password fields in onStart, so
	 * onCreateView must run before onStart.
	 */
	private Form mForm;
    private UrlImage mLogo;
    private EditText mUserName;
    private EditText mPassword;
    private Button mActionLogin;
    private Button mActionRegister;
    private View mActionForgotPassword;
	/**
	 * Inflated only once and kept for later onCreateView calls, so the child views found below
	 * stay bound to the same layout.
	 */
	private View mRootView;
	/**
	 * Set by actionLogin and dismissed on every response path. It stays null until the first login
	 * attempt, which is why each use checks for null.
	 */
	private ProgressDialog mProgressDialog;
	private static final String TAG = "LoginFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mForm = new Form(getActivity());
		// Only the first call inflates and looks up children. Later calls return the same root
		// view with the existing references.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_login, container, false);
			ThemeHelper.decorate((ViewGroup)mRootView);
            mLogo = (UrlImage)mRootView.findViewById(R.id.logo);
			mUserName = (EditText)mRootView.findViewById(R.id.username);
			mPassword = (EditText)mRootView.findViewById(R.id.password);
            mActionLogin = (Button)mRootView.findViewById(R.id.action_login);
            mActionRegister = (Button)mRootView.findViewById(R.id.action_register);
            mActionForgotPassword = mRootView.findViewById(R.id.action_forgot_password);
		}
		return mRootView;
	}

	@Override
	public void onStart() {
		super.onStart();

        CallerModel caller = ORM.Caller.findById(1L);
        // The logo URL joins BASE_URL, the caller's loginLogo and a .png suffix; for example
        // loginLogo "logo_a" gives BASE_URL + "logo_a.png".
        mLogo.setImageUrl(Config.instance().BASE_URL + caller.loginLogo + ".png", VolleyManager.instance().getImageLoader());

		// The username needs both a non-empty check and an email check. The password only needs to
		// be non-empty.
		mForm.addField(Field.using(mUserName).validate(NotEmpty.build(getActivity()))
				.validate(IsEmail.build(getActivity())));
		mForm.addField(Field.using(mPassword).validate(NotEmpty.build(getActivity())));
		mPassword.setOnEditorActionListener(mPasswordSubmitListener);
        mActionLogin.setOnClickListener(this);
        mActionRegister.setOnClickListener(this);
        mActionForgotPassword.setOnClickListener(this);
	}

	// submits the login when the keyboard's "done" action is pressed in the password field
	private final TextView.OnEditorActionListener mPasswordSubmitListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
			if (id == EditorInfo.IME_ACTION_DONE) {
				actionLogin();
			}
			// Returning false leaves the IME action unconsumed, so the keyboard's default handling
			// still runs after the login starts.
			return false;
		}
	};

	/**
	 * Does nothing when the form is invalid. Otherwise it shows an indeterminate progress dialog
	 * and sends only the hash of the password, never the typed text, to ORM.User.login.
	 */
	private void actionLogin() {
		if (mForm.isValid()) {
            mProgressDialog = ProgressDialog.show(getActivity(), "Please wait ...", "Logging in ...", true);
			String userName = mUserName.getText().toString();
			String passHash = APIRequest.generatePassHash(mPassword.getText().toString());
            ORM.User.login(userName, passHash, new BaseORM.DataListener() {
                @Override
                public void onResponse(JSONObject data) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // A null payload only dismisses the dialog, so the user stays on the login
                    // screen.
                    if (data != null) {
                        // delete all eCoupons
                        ORM.ECoupon.deleteAll(null);
                        // end activity
                        getActivity().finish();
                        // Runs after finish() has been requested. The tag is added through a
                        // manually invoked action rather than one triggered by a push.
                        ActionRunRequest.createRequest("add_tags_action")
                                .setSituation(Situation.MANUAL_INVOCATION)
                                .setValue("logged_in")
                                .run();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    // Both title and message come from the error's message. With a null error the
                    // title falls back to generic text and the message is left empty.
                    alert.setTitle((error != null) ? error.getMessage() : "There was an error");
                    alert.setMessage((error != null) ? error.getMessage() : null);
                    alert.setPositiveButton("Ok", null);
                    alert.show();
                }
            });
		}
	}

    @Override
    public void onClick(View view) {
        // Clicks are routed by view id. Only the three buttons registered in onStart reach this
        // method.
        if (view.getId() == R.id.action_login) {
            actionLogin();
        } else if (view.getId() == R.id.action_register) {
            Intent intent = new Intent(getActivity(), RegisterActivity.class);
            startActivity(intent);
            // Must come right after startActivity so the register screen slides in from the
            // bottom.
            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        } else if (view.getId() == R.id.action_forgot_password) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            final EditText input = new EditText(getActivity());

            alert.setTitle("Forgot Password");
            alert.setMessage("This will send you a new password.");
            alert.setView(input);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String email = input.getText().toString();
                    // sendForgotEmailRequest returns false only when the text fails the email
                    // pattern. In that case a separate error dialog opens, because the
                    // forgot-password dialog has already closed.
                    if (!sendForgotEmailRequest(email)) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle("Error");
                        alert.setMessage("Not a valid email address, try again.");
                        alert.show();
                    }
                }
            });
            alert.show();
        }
    }

    /**
     * Returns true as soon as the address matches Patterns.EMAIL_ADDRESS, before any reply
     * arrives. A success reply shows a confirmation dialog, and failures go to this fragment's
     * onErrorResponse.
     */
    private boolean sendForgotEmailRequest(String email) {
        boolean bReturn = false;
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            bReturn = true;
            // A six-character password is generated on the device. Both its plain form (passp) and
            // its hash (passh) are posted, and the email is placed after /resetpass/ in the path.
            final String randPass = APIRequest.generatePass(6);
            final String randPassHash = APIRequest.generatePassHash(randPass);
            String url = String.format("/resetpass/%s", email);
            Map<String, String> params = new HashMap<String, String>();
            params.put("passh", randPassHash);
            params.put("passp", randPass);
            Log.d(TAG, "sending password reset request");
            APIRequest request = new APIRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Forgot Password");
                    alert.setMessage("A new password has been sent to your email address.");
                    alert.setPositiveButton("Ok", null);
                    alert.show();
                }
            }, this);
            VolleyManager.instance().dispatch(request);
        }
        return bReturn;
    }

    /**
     * Turns a user JSON into a saved UserModel, then stores the session and makes sure a default
     * retailer group join exists before finishing the activity.
     */
    @Override
    public void onResponse(JSONObject response) {
        UserModel user = null;
        int savedUsers = 0;
        // A JSONException is only logged and leaves savedUsers at 0, so the finally block shows
        // the error alert and stores nothing.
        try {
            user = ORM.User.build(response);
            savedUsers = ORM.User.saveAll(user);
        } catch (JSONException err) {
            Log.e(TAG, err.getMessage(), err);
        } finally {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if (savedUsers > 0 && user != null) {
                // The user id and the hash of the password currently typed go into the private
                // "user" preferences. commit() writes them synchronously before the retailer group
                // work begins.
                SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong("user_id", user.getPrimaryKey());
                edit.putString("pass_hash", APIRequest.generatePassHash(mPassword.getText().toString()));
                edit.commit();

                ORM.UserRecipeBox.dispatch(null);
                // Joins are filtered with a where-clause of COLUMN_ID equal to the user's key; for
                // example key 7 gives "<COLUMN_ID> = 7".
                List<UserRetailerGroupModel> userRetailerGroups = ORM.UserRetailerGroup.getAll(String.format("%s = %s", ORM.User.COLUMN_ID, user.getPrimaryKey()));
                boolean bDefaultGroupSet = false;
                // A join counts as default when defaultGroup is positive. The loop stops at the
                // first one found.
                if (userRetailerGroups != null && userRetailerGroups.size() > 0) {
                    for (int i = 0; i < userRetailerGroups.size(); i++) {
                        if (userRetailerGroups.get(i).defaultGroup > 0) {
                            bDefaultGroupSet = true;
                            break;
                        }
                    }
                }
                // set default retailer group
                if (!bDefaultGroupSet) {
                    // select first group
                    if (userRetailerGroups != null && userRetailerGroups.size() > 0) {
                        // When joins exist but none is default, the first join returned is made
                        // default and saved.
                        userRetailerGroups.get(0).defaultGroup = 1;
                        ORM.UserRetailerGroup.save(userRetailerGroups.get(0));
                    } else {
                        // create join, select first group and first retail location
                        List<RetailerGroupModel> listRetailerGroup = ORM.RetailerGroup.getAll();
                        // With no joins at all, a new join is built from the first retailer group
                        // and that group's first location. If either list is empty, nothing is
                        // saved and the user has no default group.
                        if (listRetailerGroup != null && listRetailerGroup.size() > 0) {
                            RetailerGroupModel group = listRetailerGroup.get(0);
                            List<RetailLocationModel> locations = group.getRetailLocations();
                            if (locations != null && locations.size() > 0) {
                                UserRetailerGroupModel join = new UserRetailerGroupModel();
                                join.defaultGroup = 1;
                                join.selectedLocationIdentifier = locations.get(0).getPrimaryKey();
                                join.retailerGroupIdentifier = group.getPrimaryKey();
                                join.userIdentifier = user.getPrimaryKey();
                                ORM.UserRetailerGroup.save(join);
                            }
                        }
                    }
                }
                // end activity
                getActivity().finish();
            } else {
                // Reached when parsing threw or when saveAll reported no rows saved.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("There was an error");
                alert.setMessage("There was an error logging you in. Please try again.");
                alert.setPositiveButton("Ok", null);
                alert.show();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Also serves as the error listener for the password-reset request, so the dialog may not
        // have been shown. The null check covers that case.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("There was an error");
        alert.setMessage(error.getMessage());
        alert.setPositiveButton("Ok", null);
        alert.show();
    }
}
