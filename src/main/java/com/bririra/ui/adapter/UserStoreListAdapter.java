/*
 * Shows a user's preferred retailer groups above the remaining groups of the caller. It lets the
 * user pick a default store, choose a location, add stores and remove them. The constructor loads
 * the user id from the "user" shared preferences, the groups of caller 1 and that user's join
 * records. It puts a default join first and drops already-joined groups from the other list.
 * getView draws two headings plus one row per join and per remaining group. The checkbox
 * listeners, onItemClick and onItemLongClick edit both lists, save through ORM and send POST or
 * DELETE requests to /user/{id}/location/{location}, then refresh with notifyDataSetChanged.
 */
package com.bririra.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.bririra.R;
import com.bririra.data.ORM;
import com.bririra.data.model.CallerModel;
import com.bririra.data.model.RetailLocationModel;
import com.bririra.data.model.RetailerGroupModel;
import com.bririra.data.model.UserModel;
import com.bririra.data.model.UserRetailerGroupModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;
import com.bririra.ui.view.SVGView;
import com.bririra.ui.view.UrlImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are laid out as: row 0 is a heading, rows 1..J are the joins (J = mlstJoins.size()), row
 * J+1 is the second heading, and rows J+2 onward are mlstRetailerGroup. Every handler below
 * converts positions with these same offsets, so changing the layout means changing all of them
 * together.
 */
public class UserStoreListAdapter extends ArrayAdapter<RetailerGroupModel> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Holds the builder of the long-press dialog while that dialog is open. Every tap handler
	 * checks it for null first, and every button or cancel path of the dialog sets it back to
	 * null.
	 */
	private AlertDialog.Builder mAlert = null;
	private long mUserId;
	private UserModel mUser;
	/**
	 * The user's preferred groups; entry i is drawn at row i+1. After construction, the default
	 * join is at index 0.
	 */
	private List<UserRetailerGroupModel>	mlstJoins = new ArrayList<>();
	/**
	 * Starts as all groups of the caller, then loses each group that has a join. Groups move
	 * between this list and mlstJoins as stores are added or removed.
	 */
	private List<RetailerGroupModel>		mlstRetailerGroup;

	public UserStoreListAdapter(Context context)
	{
		super(context,R.layout.item_retailer_group);
		mUserId = context.getSharedPreferences("user",Context.MODE_PRIVATE).getLong("user_id",0);
		// All retailer groups come from the caller record with id 1.
		CallerModel caller = ORM.Caller.findById(1L);
		mlstRetailerGroup = caller.getRetailerGroups();
		// A stored user_id of 0 is treated as no user, with no joins; they are loaded only otherwise.
		if(mUserId!=0)
		{
			mUser = ORM.User.findById(mUserId);
			// Builds a where-clause of the form "<user id column> = <key>" to load only this
			// user's joins.
			mlstJoins = ORM.UserRetailerGroup.getAll(String.format("%s = %s",ORM.User.COLUMN_ID,mUser.getPrimaryKey()));
			boolean hasDefault;
			if(mlstJoins.size()!=0)
			{
				hasDefault = false;
				for(int i=0;i<mlstJoins.size();i++)
				{
					// Only the first join with a positive defaultGroup is taken. It is moved to
					// index 0, so the default row is always drawn first.
					if(mlstJoins.get(i).defaultGroup>0)
					{
						hasDefault = true;
						mlstJoins.add(0,mlstJoins.remove(i));
						break;
					}
				}
				// If no join is marked default, the first join is made default and saved. This
				// keeps one default whenever joins exist.
				if(!hasDefault)
				{
					mlstJoins.get(0).defaultGroup = 1;
					ORM.UserRetailerGroup.save(mlstJoins.get(0));
				}
			}
			else
			{
				// A user with no joins gets one for the first group and its first location, saved
				// as default. This assumes the caller has at least one group with at least one
				// location; otherwise get(0) throws.
				UserRetailerGroupModel joinModel = new UserRetailerGroupModel();
				joinModel.retailerGroupIdentifier = mlstRetailerGroup.get(0).getPrimaryKey();
				joinModel.defaultGroup = 1;
				joinModel.selectedLocationIdentifier = mlstRetailerGroup.get(0).getRetailLocations().get(0).getPrimaryKey();
				joinModel.userIdentifier = mUser.getPrimaryKey();
				ORM.UserRetailerGroup.save(joinModel);
				mlstJoins.add(joinModel);
			}
			// Groups the user already prefers are not listed among the other stores
			for(UserRetailerGroupModel urgModel : mlstJoins)
			{
				// Removes at most one matching group per join, then stops scanning with break.
				for(int i=0;i<mlstRetailerGroup.size();i++)
				{
					if(urgModel.retailerGroupIdentifier==mlstRetailerGroup.get(i).getPrimaryKey())
					{
						mlstRetailerGroup.remove(i);
						break;
					}
				}
			}
		}
	}

	@Override
	public int getCount() {
		// The 2 counts the two heading rows. For example, 2 joins and 3 other groups give 7 rows.
		int iReturn = 2;
		iReturn += mlstJoins.size() + mlstRetailerGroup.size();
		return iReturn;
	}

	@Override
	public RetailerGroupModel getItem(int position) {
		RetailerGroupModel group;
		// Meant only for store rows; getView never calls it for headings. Example with J=2:
		// position 2 reads join index 1, and position 4 reads mlstRetailerGroup index 4-2-2=0.
		if((position-1)<mlstJoins.size())
		{
			group = ORM.RetailerGroup.findById(mlstJoins.get(position-1).retailerGroupIdentifier);
		}
		else
		{
			group = mlstRetailerGroup.get(position-2-mlstJoins.size());
		}
		return group;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View oReturn = convertView;
		ViewHolder holder;
		UserRetailerGroupModel urgModel;
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Heading rows are always inflated fresh and carry no tag. A recycled heading view
		// therefore fails the getTag check below and is never reused as a store row.
		if(position==0)
		{
			oReturn = inflater.inflate(R.layout.item_heading,null);
			((TextView)oReturn.findViewById(R.id.text)).setText("Your preferred stores");
		}
		else if(position==(mlstJoins.size()+1))
		{
			oReturn = inflater.inflate(R.layout.item_heading,null);
			((TextView)oReturn.findViewById(R.id.text)).setText("Other store locations");
		}
		else if(position<(mlstJoins.size()+1))
		{
			RetailerGroupModel rgModel = getItem(position);
			urgModel = mlstJoins.get(position-1);
			// A convertView is reused only if it holds a ViewHolder tag, which marks an
			// item_my_store row.
			if(convertView!=null&&convertView.getTag()!=null)
				holder = (ViewHolder)convertView.getTag();
			else
			{
				oReturn = inflater.inflate(R.layout.item_my_store,null);
				holder = new ViewHolder();
				holder.retailerGroupLogo = (UrlImage)oReturn.findViewById(R.id.img_retailer_group);
				holder.checkBox = (SVGView)oReturn.findViewById(R.id.checkbox);
				holder.storeGroup = (TextView)oReturn.findViewById(R.id.store_group);
				holder.storeLocation = (TextView)oReturn.findViewById(R.id.store_location);
				oReturn.setTag(holder);
			}
			holder.retailerGroupLogo.setImageUrl(rgModel.retailerPlainLogoURL,VolleyManager.instance().getImageLoader());
			// Preferred rows show a checked box for the default join and an unchecked box for the
			// others.
			holder.checkBox.setSVGFile(urgModel.defaultGroup>0?"checked":"unchecked");
			holder.checkBox.setTag(position);
			holder.storeGroup.setText(rgModel.retailerGroupDescription);
			// A selectedLocationIdentifier of 0 falls back to the group's first location. Any
			// other value is looked up by id.
			if(urgModel.selectedLocationIdentifier==0)
				holder.storeLocation.setText(rgModel.getRetailLocations().get(0).locationName);
			else
				holder.storeLocation.setText(ORM.RetailLocation.findById(urgModel.selectedLocationIdentifier).locationName);
			holder.checkBox.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// A non-null mAlert means a remove dialog is open, so taps are ignored until
					// one of its buttons, or cancelling it, clears it.
					if(mAlert==null)
					{
						// The row position is read from the tag set at bind time. Because getView
						// re-tags recycled views on each bind, the tag always matches the current
						// row.
						int position = (Integer)v.getTag();
						// Clears only joins whose defaultGroup is exactly 1, then marks the tapped
						// join. This leaves one default among the joins with value 1.
						for(UserRetailerGroupModel join : mlstJoins)
							if(join.defaultGroup==1)
							{
								join.defaultGroup = 0;
								ORM.UserRetailerGroup.save(join);
							}
						mlstJoins.get(position-1).defaultGroup = 1;
						ORM.UserRetailerGroup.save(mlstJoins.get(position-1));

						// The user id is read again from preferences, and the POST is sent only
						// when it is non-zero.
						long userId = getContext().getSharedPreferences("user",Context.MODE_PRIVATE).getLong("user_id",0);
						if(userId!=0)
						{
							String endPoint = String.format("/user/%s/location/%s",
								userId,
								mlstJoins.get(position-1).selectedLocationIdentifier);
							APIRequest request = new APIRequest(Request.Method.POST,endPoint,null,null,null);
							VolleyManager.instance().dispatch(request);
						}

						notifyDataSetChanged();
					}
				}

			});
		}
		else
		{
			final RetailerGroupModel rgModel = getItem(position);
			if(convertView!=null&&convertView.getTag()!=null)
				holder = (ViewHolder)convertView.getTag();
			else
			{
				oReturn = inflater.inflate(R.layout.item_my_store,null);
				holder = new ViewHolder();
				holder.retailerGroupLogo = (UrlImage)oReturn.findViewById(R.id.img_retailer_group);
				holder.checkBox = (SVGView)oReturn.findViewById(R.id.checkbox);
				holder.storeGroup = (TextView)oReturn.findViewById(R.id.store_group);
				holder.storeLocation = (TextView)oReturn.findViewById(R.id.store_location);
				oReturn.setTag(holder);
			}
			holder.retailerGroupLogo.setImageUrl(rgModel.retailerPlainLogoURL,VolleyManager.instance().getImageLoader());
			// Rows under the second heading always show a grey unchecked box.
			holder.checkBox.setSVGFile("unchecked","#C3C3C3");
			holder.checkBox.setTag(position);
			holder.storeGroup.setText(rgModel.retailerGroupDescription);
			holder.storeLocation.setText(rgModel.getRetailLocations().get(0).locationName);
			holder.checkBox.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(mAlert==null)
					{
						final int position = (Integer)v.getTag();
						List<RetailLocationModel> raLocations = rgModel.getRetailLocations();
						// With more than one location, the user picks one from a dialog before the
						// join is made. With a single location, the join is created at once.
						if(raLocations.size()>1)
						{
							ArrayAdapter<String> raAdapter = new ArrayAdapter<>(getContext(),android.R.layout.simple_list_item_1);
							for(RetailLocationModel rlModel : raLocations)
								raAdapter.add(rlModel.locationName);
							AlertDialog.Builder b = new AlertDialog.Builder(getContext());
							b.setTitle("Pick a location");
							b.setAdapter(raAdapter, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									clearDefaults();
									UserRetailerGroupModel joinModel = new UserRetailerGroupModel();
									joinModel.userIdentifier = mUser.getPrimaryKey();
									joinModel.retailerGroupIdentifier = rgModel.getPrimaryKey();
									joinModel.selectedLocationIdentifier = rgModel.getRetailLocations().get(which).getPrimaryKey();
									joinModel.defaultGroup = 1;
									ORM.UserRetailerGroup.save(joinModel);
									String endPoint = String.format("/user/%s/location/%s",
										mUser.getPrimaryKey(),
										joinModel.selectedLocationIdentifier);
									APIRequest request = new APIRequest(Request.Method.POST,endPoint,null,null,null);
									VolleyManager.instance().dispatch(request);
									// The index uses mlstJoins.size() before the new join is
									// added. Doing the removal after mlstJoins.add would shift the
									// index by one. Example: J=2, tapped row 5 removes
									// mlstRetailerGroup index 1.
									mlstRetailerGroup.remove(position-2-mlstJoins.size());
									// A store added by its checkbox becomes the default and goes
									// to the front of the preferred list.
									mlstJoins.add(0,joinModel);
									notifyDataSetChanged();
								}
							});
							b.show();
						}
						else
						{
							clearDefaults();
							UserRetailerGroupModel joinModel = new UserRetailerGroupModel();
							joinModel.userIdentifier = mUser.getPrimaryKey();
							joinModel.retailerGroupIdentifier = rgModel.getPrimaryKey();
							joinModel.selectedLocationIdentifier = rgModel.getRetailLocations().get(0).getPrimaryKey();
							joinModel.defaultGroup = 1;
							ORM.UserRetailerGroup.save(joinModel);
							String endPoint = String.format("/user/%s/location/%s",
								mUser.getPrimaryKey(),
								joinModel.selectedLocationIdentifier);
							APIRequest request = new APIRequest(Request.Method.POST,endPoint,null,null,null);
							VolleyManager.instance().dispatch(request);
							// The single-location path uses the same order: remove from the other
							// list first, then insert the join at index 0.
							mlstRetailerGroup.remove(position-2-mlstJoins.size());
							mlstJoins.add(0,joinModel);
							notifyDataSetChanged();
						}
					}
				}

			});
		}
		return oReturn;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		// Taps are ignored while the long-press dialog is open. Heading rows (0 and J+1) match
		// neither branch and do nothing.
		if(mAlert==null)
			if(position>0&&position<(mlstJoins.size()+1))
			{
				final UserRetailerGroupModel joinModel = mlstJoins.get(position-1);
				final RetailerGroupModel rgModel = ORM.RetailerGroup.findById(joinModel.retailerGroupIdentifier);
				List<RetailLocationModel> raLocations = rgModel.getRetailLocations();
				// Tapping a preferred group with only one location has no effect. Otherwise, the
				// chosen location becomes the join's location, and the join becomes the default
				// without moving in the list.
				if(raLocations.size()>1)
				{
					ArrayAdapter<String> raAdapter = new ArrayAdapter<>(getContext(),android.R.layout.simple_list_item_1);
					for(RetailLocationModel rlModel : raLocations)
						raAdapter.add(rlModel.locationName);
					AlertDialog.Builder b = new AlertDialog.Builder(getContext());
					b.setTitle("Pick a location");
					b.setAdapter(raAdapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							clearDefaults();
							joinModel.selectedLocationIdentifier = rgModel.getRetailLocations().get(which).getPrimaryKey();
							joinModel.defaultGroup = 1;
							ORM.UserRetailerGroup.save(joinModel);
							String endPoint = String.format("/user/%s/location/%s",
								mUser.getPrimaryKey(),
								joinModel.selectedLocationIdentifier);
							APIRequest request = new APIRequest(Request.Method.POST,endPoint,null,null,null);
							VolleyManager.instance().dispatch(request);
							notifyDataSetChanged();
						}
					});
					b.show();
				}
			}
			else if(position>(mlstJoins.size()+1))
			{
				final RetailerGroupModel rgModel = getItem(position);
				List<RetailLocationModel> raLocations = rgModel.getRetailLocations();
				if(raLocations.size()>1)
				{
					ArrayAdapter<String> raAdapter = new ArrayAdapter<>(getContext(),android.R.layout.simple_list_item_1);
					for(RetailLocationModel rlModel : raLocations)
						raAdapter.add(rlModel.locationName);
					AlertDialog.Builder b = new AlertDialog.Builder(getContext());
					b.setTitle("Pick a location");
					b.setAdapter(raAdapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							clearDefaults();
							UserRetailerGroupModel joinModel = new UserRetailerGroupModel();
							joinModel.userIdentifier = mUser.getPrimaryKey();
							joinModel.retailerGroupIdentifier = rgModel.getPrimaryKey();
							joinModel.selectedLocationIdentifier = rgModel.getRetailLocations().get(which).getPrimaryKey();
							joinModel.defaultGroup = 1;
							ORM.UserRetailerGroup.save(joinModel);
							// Choosing a location of a new group through this dialog also deletes
							// every Program record.
							ORM.Program.deleteAll(null);
							String endPoint = String.format("/user/%s/location/%s",
								mUser.getPrimaryKey(),
								joinModel.selectedLocationIdentifier);
							APIRequest request = new APIRequest(Request.Method.POST,endPoint,null,null,null);
							VolleyManager.instance().dispatch(request);
							mlstRetailerGroup.remove(position-2-mlstJoins.size());
							// Unlike the checkbox path, a store added by tapping its row goes to
							// the end of the preferred list.
							mlstJoins.add(mlstJoins.size(),joinModel);
							Animation animSlideOut = AnimationUtils.loadAnimation(getContext(),R.anim.slide_out_top),
								animFade = AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_out);
							// The fade starts when the slide ends, so the two run one after the
							// other. AnimationSet(false) lets each animation keep its own
							// interpolator.
							animFade.setStartOffset(animSlideOut.getDuration());
							AnimationSet animSet = new AnimationSet(false);
							animSet.addAnimation(animSlideOut);
							animSet.addAnimation(animFade);
							animSet.setAnimationListener(new Animation.AnimationListener(){

								@Override
								public void onAnimationEnd(Animation animation) {
									// The lists have already changed, but the adapter is told so
									// only when the animation ends. This lets the tapped row
									// finish sliding out before the list redraws.
									notifyDataSetChanged();
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationStart(Animation animation) {
								}

							});
							view.startAnimation(animSet);
						}
					});
					b.show();
				}
				else
				{
					UserRetailerGroupModel joinModel = new UserRetailerGroupModel();
					joinModel.userIdentifier = mUser.getPrimaryKey();
					joinModel.retailerGroupIdentifier = rgModel.getPrimaryKey();
					joinModel.selectedLocationIdentifier = rgModel.getRetailLocations().get(0).getPrimaryKey();
					// With a single location, the new join is added as non-default. The current
					// default stays unchanged and is not cleared.
					joinModel.defaultGroup = 0;
					ORM.UserRetailerGroup.save(joinModel);
					String endPoint = String.format("/user/%s/location/%s",
						mUser.getPrimaryKey(),
						joinModel.selectedLocationIdentifier);
					APIRequest request = new APIRequest(Request.Method.POST,endPoint,null,null,null);
					VolleyManager.instance().dispatch(request);
					mlstRetailerGroup.remove(position-2-mlstJoins.size());
					mlstJoins.add(mlstJoins.size(),joinModel);
					Animation animSlideOut = AnimationUtils.loadAnimation(getContext(),R.anim.slide_out_top),
						animFade = AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_out);
					animFade.setStartOffset(animSlideOut.getDuration());
					AnimationSet animSet = new AnimationSet(false);
					animSet.addAnimation(animSlideOut);
					animSet.addAnimation(animFade);
					animSet.setAnimationListener(new Animation.AnimationListener(){

						@Override
						public void onAnimationEnd(Animation animation) {
							notifyDataSetChanged();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}

					});
					view.startAnimation(animSet);
				}
			}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
		// Long presses act only on preferred rows. The last remaining join can't be removed; the
		// user gets an explanatory dialog instead.
		if(position>0&&position<(mlstJoins.size()+1))
		{
			RetailerGroupModel rgModel = getItem(position);
			if(mlstJoins.size()>1)
			{
				mAlert = new AlertDialog.Builder(getContext());
				mAlert.setTitle("Are you sure?");
				mAlert.setMessage("Do you wish to remove "+rgModel.retailerGroupDescription+" as a preferred store?");
				mAlert.setNegativeButton("No", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAlert = null;
					}

				});
				mAlert.setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						mAlert = null;
					}

				});
				mAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Example: removing row 1 takes join index 0. If that join was the
						// default, the join now at index 0 is promoted below.
						UserRetailerGroupModel join = mlstJoins.remove(position-1);
						if(join.defaultGroup>0)
						{
							// clearDefaults runs on the remaining joins. The new first join is
							// then made default, saved and posted, so the default stays first.
							clearDefaults();
							UserRetailerGroupModel newDefault = mlstJoins.remove(0);
							newDefault.defaultGroup = 1;
							mlstJoins.add(0,newDefault);
							ORM.UserRetailerGroup.save(newDefault);
							String endPoint = String.format("/user/%s/location/%s",
								mUser.getPrimaryKey(),
								newDefault.selectedLocationIdentifier);
							APIRequest request = new APIRequest(Request.Method.POST,endPoint,null,null,null);
							VolleyManager.instance().dispatch(request);
						}
						// The removed group goes back to the top of the other list. After that,
						// its join record is deleted locally and on the server.
						mlstRetailerGroup.add(0,ORM.RetailerGroup.findById(join.retailerGroupIdentifier));
						ORM.UserRetailerGroup.delete(join);
						String endPoint = String.format("/user/%s/location/%s",
							mUser.getPrimaryKey(),
							join.selectedLocationIdentifier);
						APIRequest request = new APIRequest(Request.Method.DELETE,endPoint,null,null,null);
						VolleyManager.instance().dispatch(request);
						Animation animSlideOut = AnimationUtils.loadAnimation(getContext(),R.anim.slide_out_bottom),
							animFade = AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_out);
						animFade.setStartOffset(animSlideOut.getDuration());
						AnimationSet animSet = new AnimationSet(false);
						animSet.addAnimation(animSlideOut);
						animSet.addAnimation(animFade);
						animSet.setAnimationListener(new Animation.AnimationListener(){

							@Override
							public void onAnimationEnd(Animation animation) {
								notifyDataSetChanged();
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}

						});
						view.startAnimation(animSet);
						// Cleared only after the removal work and the animation start, so taps
						// stay blocked until then.
						mAlert = null;
					}

				});
				mAlert.show();
			}
			else
			{
				mAlert = new AlertDialog.Builder(getContext());
				mAlert.setTitle("Cannot remove");
				mAlert.setMessage("You must have at least one preferred store");
				mAlert.setPositiveButton("OK", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAlert = null;
					}

				});
				mAlert.setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						mAlert = null;
					}

				});
				mAlert.show();
			}
		}
		// Returns false, so the long press is not reported as consumed. Any tap that follows while
		// the dialog is open is ignored by the mAlert check in onItemClick.
		return false;
	}

	/**
	 * Sets every join whose defaultGroup equals 1 back to 0 and saves each one. Callers run this
	 * before marking a new default so that only one join stays marked.
	 */
	private void clearDefaults()
	{
		for(UserRetailerGroupModel join : mlstJoins)
			if(join.defaultGroup==1)
			{
				join.defaultGroup = 0;
				ORM.UserRetailerGroup.save(join);
			}
	}

	/**
	 * Caches the four child views of an item_my_store row. It is stored as the row's tag, so
	 * recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder
	{
		TextView	storeGroup;
		UrlImage	retailerGroupLogo;
		SVGView		checkBox;
		TextView	storeLocation;
	}

}
