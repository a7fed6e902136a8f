/*
 * Hosts the settings screens. A menu fragment's buttons route through onAction to swap in the
 * eCoupon, slide menu order or tutorial fragment, or to copy the app database to external storage.
 * Each fragment builds its view from a layout in onCreateView and wires its widgets in
 * buildCurrentState, reading and writing the shared "globals" preferences. The slide menu screen
 * keeps an ordered map of menu entries that a drag-sort list reorders and toggles, and it saves
 * the whole list as a JSON array after every change.
 */
package com.bririra.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bririra.R;
import com.bririra.activity.base.ESFragmentActivity;
import com.bririra.fragment.base.ESFragment;
import com.bririra.ui.dragsort.DragSortController;
import com.bririra.ui.dragsort.DragSortListView;
import com.bririra.ui.view.SVGView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesActivity extends ESFragmentActivity {

	@Override
	protected void onStartInitialFragment(Bundle savedInstanceState) {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		loadFragment(new PreferencesFragment(), ESFragment.NO_ANIMATION);
	}
	
	/**
	 * Click handler that dispatches on the clicked view's id. Each id is tested separately, and an
	 * id that matches none of them does nothing.
	 */
	public void onAction(View view) {
		if (view.getId() == R.id.action_preferences_ecoupons) {
			loadFragment(new ECouponPreferenceFragment(), ESFragment.NO_ANIMATION);
		}
		
		if (view.getId() == R.id.action_preferences_slidingmenu) {
			loadFragment(new SlideMenuPreferenceFragment(), ESFragment.NO_ANIMATION);
		}
		
		if (view.getId() == R.id.action_preferences_tutorial) {
			loadFragment(new TutorialPreferenceFragment(), ESFragment.NO_ANIMATION);
		}
		
		if (view.getId() == R.id.action_preferences_savedb) {
			copyDBToSDCard();
		}
		
	}
	
	 /**
	  * Copies the app's database file byte by byte to the root of external storage under the same
	  * name, then shows a toast with the path. Any exception during the copy is logged and
	  * reported in a failure toast instead.
	  */
	 public void copyDBToSDCard()
	 {
	     try
	     {
	    	 InputStream myInput = new FileInputStream(
	    			 String.format("/data/data/%s/databases/%s", 
	    				getApplicationContext().getPackageName(), "cache.bririra.db"));

	         //Open the empty db as the output stream
	         File file = new File(android.os.Environment.getExternalStorageDirectory().getPath() + "/cache.bririra.db");
	         // If the target file cannot be created, the failure is only logged. The copy still
	         // goes on to open the output stream, and a failure there lands in the outer catch.
	         if (!file.exists())
	         {
	             try
	             {
	                 file.createNewFile();
	             }
	             catch (IOException e)
	             {
	                 Log.e("FO", "File creation failed for " + file);
	             }
	         }

	         OutputStream myOutput = new FileOutputStream(android.os.Environment.getExternalStorageDirectory().getPath() + "/cache.bririra.db");
	         Log.d("DBSAVE", android.os.Environment.getExternalStorageDirectory().getPath() + "/cache.bririra.db");

	         //transfer bytes from the inputfile to the outputfile
	         byte[] buffer = new byte[1024];
	         int length;
	         // read returns -1 at end of file, which ends the loop. Each write copies only the
	         // bytes actually read, so the last, partial buffer adds no extra bytes.
	         while ((length = myInput.read(buffer)) > 0)
	         {
	             myOutput.write(buffer, 0, length);
	         }

	         //Close the streams
	         myOutput.flush();
	         myOutput.close();
	         myInput.close();
	         Log.e("FO", "copied");
	         Toast.makeText(this, "Database copied to SDCard: " + file.toString(), Toast.LENGTH_LONG).show();

	     }
	     catch (Exception e)
	     {
	         Log.e("FO", "exception=" + e);
	         Toast.makeText(this, "Database copy failed: " + ((e != null)? e.getMessage() : "UNKNOWN REASON"), Toast.LENGTH_LONG).show();
	     }
	 }


	public static class PreferencesFragment extends ESFragment {
		
		 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			setContentView(R.layout.fragment_preferences);
	        mbShowContent = true;
			return super.onCreateView(inflater, container, savedInstanceState);
	    }
		
		/**
		 * The save-database button is made visible only when the config_db boolean resource is
		 * true; otherwise it keeps the visibility the layout gives it.
		 */
		@Override
		protected void buildCurrentState() {
			
			//show debugging db option
			if (this.getResources().getBoolean(R.bool.config_db)) {
				mRootView.findViewById(R.id.action_preferences_savedb).setVisibility(View.VISIBLE); 
			}
		}
	}
	
	public static class ECouponPreferenceFragment extends ESFragment {
		
		 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			setContentView(R.layout.fragment_preferences_ecoupon);
	        mbShowContent = true;
			return super.onCreateView(inflater, container, savedInstanceState);
	    }
		
		@Override
		protected void buildCurrentState() {
			SharedPreferences prefs = this.getActivity().getSharedPreferences("globals", Context.MODE_PRIVATE);
			
			CheckBox prefCheckBox = ((CheckBox) mRootView.findViewById(R.id.preferences_ecoupon_checkbox));
			// If the preference has never been written, the box starts checked.
			prefCheckBox.setChecked(prefs.getBoolean("ecoupon_clip_shoppinglist", true));
			prefCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					SharedPreferences prefs = ECouponPreferenceFragment.this.getActivity().getSharedPreferences("globals", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("ecoupon_clip_shoppinglist", isChecked);
					editor.commit();					
				}
			});
		}
		

	}
	
	public static class SlideMenuPreferenceFragment extends ESFragment {
		
		private DragSortListView mDSLV;
		private SlideMenuItemListAdapter mAdapter;
		
		 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			setContentView(R.layout.fragment_preferences_slidemenu);
	        mbShowContent = true;
			return super.onCreateView(inflater, container, savedInstanceState);
	    }
		
		/**
		 * Wires the reorderable list: drags start only from the handle view in each row, swipe
		 * removal is off, and drops go to the adapter's drop method, which reorders and saves.
		 */
		@Override
		protected void buildCurrentState() {
			mDSLV = (DragSortListView) mRootView.findViewById(R.id.preferences_slidemenu_dslv);
			
			DragSortController dsController = new DragSortController(mDSLV);
			dsController.setDragHandleId(R.id.pref_slidemenu_handle);
			dsController.setRemoveEnabled(false);
			dsController.setSortEnabled(true);
			dsController.setDragInitMode(DragSortController.ON_DRAG);
			
			mAdapter = new SlideMenuItemListAdapter(getActivity(), R.layout.item_preferences_slidemenu);
			mDSLV.setFloatViewManager(dsController);
			mDSLV.setOnTouchListener(dsController);
			mDSLV.setDragEnabled(true);
			mDSLV.setDropListener(mAdapter);
			mDSLV.setAdapter(mAdapter);
		}
	
		
		/**
		 * One movable slide menu entry: mId picks the icon and title in getView, and mEnabled
		 * drives the checkbox. If a JSON key is missing, the exception is logged and the field
		 * keeps Java's default of 0 or false.
		 */
		public class SlideMenuItem {
			public int mId;
			public boolean mEnabled;
			
			public SlideMenuItem(JSONObject json) {
				try {
					mId = json.getInt("id");
					mEnabled = json.getBoolean("enabled");
				} catch (JSONException e) {
					Log.d("SlideMenuItem", e.getMessage());
				}
			}
		}
		
		/**
		 * Adapter over a map from zero-based menu slot to entry. For n map entries the list shows
		 * n+3 rows: row 0 is a fixed Dashboard, rows 1 to n are the movable entries at map key
		 * row-1, row n+1 is Preferences and row n+2 is Feedback. With 6 entries, for example,
		 * there are 9 rows and Feedback sits at row 8.
		 */
		private class SlideMenuItemListAdapter extends ArrayAdapter<SlideMenuItem> implements DragSortListView.DropListener{
			
			private static final String TAG = "SlideMenuItemListAdapter";
			
			private Map<Integer, SlideMenuItem> mData;
			
			private int mLayoutResId;
			
			public SlideMenuItemListAdapter(Context context,
					int layoutResId) {
				super(context, layoutResId);
				
				mLayoutResId = layoutResId;
				
				
				// Map keys must run from 0 to size-1 with no gaps, because getItem, drop and
				// saveData all index by slot.
				mData = new HashMap<Integer, SlideMenuItem>();
				
				//parse JSON			
				try {
					SharedPreferences globalPrefs = getContext().getSharedPreferences("globals", Context.MODE_PRIVATE);
					// Each stored object carries position, id and enabled, and position becomes
					// the map key. If the stored text fails to parse, the exception is logged and
					// the map keeps whatever was added before the failure.
					JSONArray jsonRoot = new JSONArray(globalPrefs.getString("slidemenu", ""));
					
					for (int i = 0; i < jsonRoot.length(); i++) {
						Log.d(TAG, "slidemenu item added to data struct");
						
						JSONObject json = jsonRoot.getJSONObject(i);
						SlideMenuItem item = new SlideMenuItem(json);
						
						mData.put(json.getInt("position"), item);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			
			@Override
			 public View getView(int position, View convertView, ViewGroup parent) {
			   LayoutInflater inflater = SlideMenuPreferenceFragment.this.getActivity().getLayoutInflater();
			   View rowView = inflater.inflate(mLayoutResId, parent,false);
			   
			   SVGView svgCheckbox = (SVGView) rowView.findViewById(R.id.pref_slidemenu_checkbox);
			   SVGView svgIcon = (SVGView) rowView.findViewById(R.id.pref_slidemenu_icon);
			   TextView txtTitle = (TextView) rowView.findViewById(R.id.pref_slidemenu_title);
			   SVGView svgHandle = (SVGView) rowView.findViewById(R.id.pref_slidemenu_handle);
			 
			   // Rows outside 1..n are the fixed entries. The inner branches tell them apart, and
			   // any row past n+1 is taken as Feedback.
			   if (position <= 0 || position >= mData.size() + 1) {
				   //fixed entries don't show handle or checkbox
				   svgCheckbox.setVisibility(View.INVISIBLE);
				   svgHandle.setVisibility(View.INVISIBLE);
				   
				   if (position == 0) {
					   //make this is the dashboard
					   svgIcon.setSVGFile("dashboard");
					   txtTitle.setText("Dashboard");
				   } else if (position == mData.size() + 1){
					   //make this is the settings
					   svgIcon.setSVGFile("preferences");
					   txtTitle.setText("Preferences");
				   } else {
					   //make this is the feedback
					   svgIcon.setSVGFile("feedback");
					   txtTitle.setText("Feedback");
				   }
				   
			   } else {
				   Log.d(TAG, "POSITION: " + position);
				   // The tag holds the map key, so the click listener can find the entry without
				   // knowing the row.
				   svgCheckbox.setTag(position - 1);
				   svgCheckbox.setOnClickListener(getCheckboxListener());
				   
				   SlideMenuItem smItem = getItem(position);
				   
				   svgHandle.setSVGFile("hamburger", "#FF000000");
				   
				   if (smItem.mEnabled) {
					   svgCheckbox.setSVGFile("checked");
				   } else {
					   svgCheckbox.setSVGFile("unchecked");
				   }
				   
				   // An mId outside 0 to 5 leaves the icon and title as the layout sets them.
				   switch (smItem.mId) {
				   case 0:
					   svgIcon.setSVGFile("shoppinglist", "#FF000000");
					   txtTitle.setText("Shopping List");
					   break;
				   case 1:
					   svgIcon.setSVGFile("ecoupons", "#FF000000");
					   txtTitle.setText("eCoupons");
					   break;
				   case 2:
					   svgIcon.setSVGFile("recipebox", "#FF000000");
					   txtTitle.setText("Recipe Box");
					   break;
				   case 3:
					   svgIcon.setSVGFile("mycard", "#FF000000");
					   txtTitle.setText("My Card");
					   break;
				   case 4:
					   svgIcon.setSVGFile("account", "#FF000000");
					   txtTitle.setText("Profile");
					   break;
				   case 5:
					   svgIcon.setSVGFile("mystore", "#FF000000");
					   txtTitle.setText("My Store");
					   break;
				
				   }
			   }
			 
			   return rowView;
			 }
			
			@Override
			public int getCount() {
				return mData.size() + 3;
			}
			
			@Override
			public SlideMenuItem getItem(int position) {
				return (position > 0 && position < (mData.size() + 1))? mData.get(position - 1) : null;
			}

			
			@Override
			public long getItemId(int position) {
				// Movable rows report their entry's mId plus one; fixed rows report their row
				// number.
				return (position > 0 && position < (mData.size() + 1))? mData.get(position - 1).mId + 1 : position;
			}
			
			private View.OnClickListener getCheckboxListener() {
		        return new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	// Toggles according to the SVG file currently shown: the icon and the
		            	// entry's mEnabled flip together, and then the whole list is saved. If the
		            	// shown file matches neither name, only the save happens.
		            	SVGView thisView = (SVGView) view;
		            	if (thisView.getSvgFile() == "checked") {
		            		thisView.setSVGFile("unchecked");
		            		mData.get(((Integer) view.getTag())).mEnabled = false;
		            	} else if (thisView.getSvgFile() == "unchecked") {
		            		thisView.setSVGFile("checked");
		            		mData.get(((Integer) view.getTag())).mEnabled = true;
		            	}
		            	
		            	saveData();
		            }
		        };
			}

			@Override
			public void drop(int from, int to) {
				// Both ends must be movable rows and must differ, so drops onto or from a fixed
				// row are ignored. For entries A,B,C,D, a drop from row 1 to row 3 gives from=0
				// and to=2. B and C shift down to keys 0 and 1, D stays at 3, and A goes to 2,
				// giving B,C,A,D.
				if (from != to && from > 0 && from < (mData.size() + 1)
						&& to > 0 && to < (mData.size() + 1)) {
					from -= 1;
					to -= 1;
					
					Log.d(TAG, "from: " + from + " to: " + to);
					
					SlideMenuItem itemFrom = mData.remove(from);
					
					//subtract 1 from all the things after the from
					for (int i = from + 1; i < mData.size() + 1; i++) {
						mData.put(i - 1, mData.remove(i));
					}
					
					//add 1 to all the things from end - to
					for (int i = (mData.size() - 1); i >= to; i--) {
						mData.put(i + 1, mData.remove(i));
					}
					
					//put that from in the to
					mData.put(to, itemFrom);
					
					saveData();			
					notifyDataSetChanged();
					
				
				}
				
			}
			
			/**
			 * Rebuilds the whole JSON array from keys 0 to size-1, writing each key as the entry's
			 * position, and commits it synchronously under "slidemenu", the same key the
			 * constructor reads.
			 */
			private void saveData() {
				//save to JSON
				try {
					JSONArray json = new JSONArray();
					for (int i = 0; i < mData.size(); i++) {
						JSONObject obj = new JSONObject();
						obj.put("position", i);
						obj.put("id", mData.get(i).mId);
						obj.put("enabled", mData.get(i).mEnabled);
						json.put(obj);
					}
					SharedPreferences globalPrefs = getContext().getSharedPreferences("globals", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = globalPrefs.edit();
					edit.putString("slidemenu", json.toString());
					edit.commit();
					
					Log.d(TAG, "SAVED");
					
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}
	
	public static class TutorialPreferenceFragment extends ESFragment implements View.OnClickListener {
		
		 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			setContentView(R.layout.fragment_preferences_tutorial);
	        mbShowContent = true;
			return super.onCreateView(inflater, container, savedInstanceState);
	    }
		
		@Override
		protected void buildCurrentState() {
			Button btnShowTut = (Button) mRootView.findViewById(R.id.preferences_tutorial_button);
			btnShowTut.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View v) {
			SharedPreferences prefs = getActivity().getSharedPreferences("globals", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("tutorialViewed", false);
			edit.commit();
			getActivity().finish();
		}
	}
}
