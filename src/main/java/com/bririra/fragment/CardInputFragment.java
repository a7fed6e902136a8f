/*
 * Gets a card number, either typed into a field or read from a barcode through the camera, looks
 * the card up over the network, and hands the result back to the host activity. toggleScanner
 * flips the view between the field and the camera preview and starts or stops the camera. While
 * the camera runs, each preview frame goes to onPreviewFrame, which decodes it, turns the scanner
 * off and calls runCardNumber. The lookup answers in onResponse or onErrorResponse, which close
 * the progress dialog, and a found card finishes the activity with the card data as its result,
 * after a last-name check when the server asks for one. An autofocus callback and a delayed
 * runnable call each other to keep refocusing while a preview runs.
 */
package com.bririra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.view.CameraView;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

public class CardInputFragment extends Fragment
	implements Camera.PreviewCallback,
	Response.Listener<JSONObject>,
	Response.ErrorListener {

	public static final String TAG = "CardInputFragment";

	static {
	    // Loaded once when the class is initialised, before any scanner here is built.
	    System.loadLibrary("iconv");
	}
	
	private ProgressDialog mProgressDialog;
	
	// Camera Preview Vars
	private Camera        mCamera;
	private CameraView    mCameraView;
	/**
	 * True while the camera side of the flipper is meant to show; it survives onPause, so onResume
	 * reopens the camera.
	 */
	private boolean       mScanning = false;
	private ViewGroup     mCameraPreview;

	// Barcode Scanner Vars
	private ImageScanner  mScanner;
	/**
	 * Gates the refocus loop; stopScan sets it false so a pending doAutoFocus does nothing.
	 */
	private boolean       mPreviewing = true;
	private Handler       mAutoFocusHandler;
	private ViewFlipper   mFlipper;
	private View          mActionStartScan;
	private EditText      mCardNumber;

	private View mRootView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Without a camera no handler, scanner or camera view is made, and startScan then does
		// nothing.
		if(isCameraAvailable()) {
			mAutoFocusHandler = new Handler();
			/* Instance barcode scanner */
			setupScanner();
			mCameraView = new CameraView(getActivity(), this, autoFocusCB);
		}
		
		// The root and its listeners are built once and reused when the view is re-created.
		if(mRootView == null) {

			mRootView 
				= inflater.inflate(R.layout.fragment_card_input, 
								   container, false);
			mActionStartScan 
				= mRootView.findViewById(R.id.action_start_scan);
			mCardNumber 
				= (EditText) mRootView.findViewById(R.id.card_number);
			mFlipper    
				= (ViewFlipper) mRootView.findViewById(R.id.flipper);	
			mCameraPreview
				= (ViewGroup) mRootView.findViewById(R.id.cameraPreview);
			ThemeHelper.decorate((ViewGroup) mRootView);
			
			mActionStartScan.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					toggleScanner();
					
				}
			});
			
			mCardNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						runCardNumber(mCardNumber.getText().toString());
					}
					
					// Returning false leaves the Done action unconsumed so the default keyboard
					// handling still runs.
					return false;
					
				}
				
			});

		}
		
		return mRootView;
		
	}

	@Override
	public void onResume() {
	
		super.onResume();

		if(mScanning) startScan();
		
	}
	
	@Override
	public void onPause() {
	
		super.onPause();

		// Runs on every pause; with no camera open it only removes the preview views.
		stopScan();

	}

	public void runCardNumber(String cardNumber) {

		// the first two characters are stripped below; a shorter number has no card to look up
		if (cardNumber.length() < 2) {
			return;
		}

		//start request
		mProgressDialog = ProgressDialog.show(getActivity(), 
				"Please wait ...", "Looking up card ...", true);
		
		// Drops the first two characters, so 12345678 requests /carduser/345678; the answer comes
		// back to this fragment's listener methods.
		String endPoint = String.format("/carduser/%s", cardNumber.substring(2));
		
		VolleyManager.instance().dispatch(new APIRequest(Request.Method.GET,
				endPoint, null, this, this));

	}

	@Override
	public void onErrorResponse(VolleyError error) {

		Log.e(TAG, "Response error: ", error);
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		
		// Display an error dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("There was an error");
		// A missing message or the value uknown_error shows the generic text; any other message is
		// shown as it is.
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
							// Case-insensitive, so Smith matches SMITH.
							if(input.getText().toString().toLowerCase().equals(
								response.getString("last_name").toLowerCase())) {
								// Close this activity and return the user data
								Intent dataIntent = new Intent();
								dataIntent.putExtra("USER_DATA", response.toString());
								getActivity().setResult(Activity.RESULT_OK, dataIntent);
								getActivity().finish();
							}
							else
							{//name didn't match
								// On a mismatch the activity stays open and the user is asked to
								// enter the details by hand.
								final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
								
								alert.setTitle("Verification");
								alert.setMessage("The card entered is not in our system, however we will add it. Please enter your information manually.");
								
								alert.setPositiveButton("OK", null);
								alert.show();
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
			// A malformed response is only logged; the progress dialog is already closed and the
			// screen stays as it is.
			Log.e(TAG, "JSON error: ", err);
		}

	}

	// Mimic continuous auto-focusing
	private Runnable doAutoFocus = new Runnable() {
			
		public void run() {

			// Starts one focus whose callback posts this runnable again a second later, so
			// focusing repeats until stopScan clears mCamera and mPreviewing.
			if(mCamera != null && mPreviewing) mCamera.autoFocus(autoFocusCB);

		}

	};

	public void toggleScanner() {

		if(mScanning) {
		
			mFlipper.setInAnimation(getActivity(), R.anim.slide_in_bottom);
			mFlipper.setOutAnimation(getActivity(), R.anim.slide_out_top);
			mFlipper.showPrevious();

			stopScan();
		
		} else {

			Animation animIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
			animIn.setAnimationListener(new Animation.AnimationListener() {
			
				@Override
				public void onAnimationStart(Animation animation) {  }
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The camera opens only after the slide-in animation has finished.
					startScan();
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
			
			});
			mFlipper.setInAnimation(animIn);
			mFlipper.setOutAnimation(getActivity(), R.anim.slide_out_bottom);
			mFlipper.showNext();

		}

		// mScanning still holds the old state here: turning the scanner on disables the field, and
		// turning it off enables it again.
		mCardNumber.setEnabled(mScanning);

		mScanning = !mScanning;

	}

	private void startScan() {

		if(isCameraAvailable()) {
			
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none, which leaves the preview empty.
			mCamera = Camera.open();
			if(mCamera != null) {
				mCameraPreview.addView(mCameraView);
				mCameraView.setCamera(mCamera);
				mCameraView.showSurfaceView();
				mPreviewing = true;
			}
			
		}
		
	}

	private void stopScan() {

		mCameraPreview.removeAllViews();
			
		if(mCamera != null) {
				
			// Call this before releasing camera
			mCameraView.setCamera(null);
			mCamera.cancelAutoFocus();
		
			// Stop the preview and release the camera
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCameraView.hideSurfaceView();
		
			// Clearing both ends the refocus loop and lets the next startScan open a fresh camera.
			mPreviewing = false;
			mCamera     = null;
		
		}

	}

	public boolean isCameraAvailable() {

		PackageManager pm = getActivity().getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

	}

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
			
			public void onAutoFocus(boolean success, Camera camera) {

				mAutoFocusHandler.postDelayed(doAutoFocus, 1000);

			}

	};

	public void setupScanner() {
		
		mScanner = new ImageScanner();
		// Symbol.NONE applies the setting to all symbol types.
		mScanner.setConfig(Symbol.NONE, Config.X_DENSITY, 3);
		mScanner.setConfig(Symbol.NONE, Config.Y_DENSITY, 3);

		int[] symbols = getActivity().getIntent().getIntArrayExtra("SCAN_MODES");
		// With SCAN_MODES in the activity's intent, all types are turned off first and only the
		// listed ones enabled; without it the scanner's defaults stay.
		if (symbols != null) {

			mScanner.setConfig(Symbol.NONE, Config.ENABLE, 0);
		
			for (int symbol : symbols) {
				mScanner.setConfig(symbol, Config.ENABLE, 1);
			}
		
		}
		
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		
		Camera.Parameters  parameters = camera.getParameters();
		Camera.Size        size       = parameters.getPreviewSize();
		// Y800 reads the frame bytes as an 8-bit grey image of the preview size.
		Image              barcode    = new Image(size.width, size.height, "Y800");
		barcode.setData(data);
		
		int result = mScanner.scanImage(barcode);
		// scanImage returns the number of symbols found; on any hit the scanner is turned off
		// first, which stops the camera and re-enables the field before it is filled.
		if (result != 0) {

			toggleScanner();

			SymbolSet syms = mScanner.getResults();
			for (Symbol sym : syms) {
				
				String symData = sym.getData();
				
				if (!TextUtils.isEmpty(symData)) {
				
					// An EAN-13 value loses its first and last characters, so 13 characters become
					// 11, and runCardNumber then drops two more.
					if(sym.getType() == Symbol.EAN13) symData = symData.substring(1, symData.length() - 1);
				
					mCardNumber.setText(symData);
					// Each non-empty symbol in the set is written to the field and looked up.
					runCardNumber(symData);
				
				}

			}

		}
		
	}

}
