/*
 * Shows the shopping list as one vertical container of header rows and item rows, grouped by
 * section, with every checked item gathered under a single "Checked" section at the end, and
 * applies edits made in place. Loading goes from onCreateView through buildCurrentState to
 * prepareData, which groups the models into mMapModels, and then to buildDynamicViews, which fills
 * the container. A header view is tagged 0L and an item row is tagged with its item's primary key;
 * the row's sub-views carry tags that lead back to the row, so one shared click listener can reach
 * the row, its toolbar and its model. Each edit is saved through ORM.ShoppingListItem and then
 * patches the container and mSections in place, and removeOrphanHeaders then drops any header left
 * with no rows under it. mToolbar tracks the one expanded row toolbar, so that opening another
 * toolbar collapses it.
 */
package com.bririra.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.DepartmentModel;
import com.bririra.data.model.ShoppingListItemModel;
import com.bririra.fragment.base.ESFragment;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.animation.ExpandAnimation;
import com.bririra.ui.view.SVGView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Also acts as the long-click listener for each row's action_everywhere button, where a long press
 * offers to remove the item.
 */
public class ShoppingListFragment extends ESFragment  implements android.view.View.OnLongClickListener {

	private static final String TAG = "ShoppingListFragment";
	/**
	 * Items loaded from ORM.ShoppingListItem. Handlers find a model here by primary key, and the
	 * remove-checked action and updateQty change it.
	 */
	private List<ShoppingListItemModel> mModels;
	/**
	 * Maps a section name to its items and is built by prepareData. Keys are "eCoupons", a
	 * department name or "Uncategorized". The check and move handlers search it to find the
	 * section of an item.
	 */
	private Map<String, List<ShoppingListItemModel>> mMapModels;
	/**
	 * Holds the rows in display order. The code tells a header from an item row only by its tag:
	 * 0L for a header, the primary key for an item.
	 */
	private LinearLayout mContainer;
	/**
	 * The remove-checked control. It is shown only while a "Checked" header is on screen.
	 */
	private View mControl;
	/**
	 * The row toolbar that is currently expanded, or null. It lets opening one toolbar collapse
	 * the previous one, and it lets the move dialog's Cancel reopen it.
	 */
	private View mToolbar;
	/**
	 * Titles of the headers now in mContainer. Handlers check it to decide whether to build a new
	 * header or find an existing one.
	 */
	List<String> mSections = new ArrayList<String>();

    // All uses of OnClick Event View - Consolidated
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        // Dispatches on the clicked view's id. Each branch reads the view's tag to reach the row,
        // toolbar, quantity view or primary key set up in updateShoppingListItemView.
        public void onClick (View view) {
            // The info button and the coupon panel both carry the item's primary key as their tag.
            // The key is passed as the argument of the item detail fragment.
            if (view.getId() == R.id.action_info || view.getId() == R.id.ctrl_coupon) {
                long itemId = ((Long)view.getTag()).longValue();

                Bundle args = new Bundle();
                args.putLong(ORM.ShoppingListItem.COLUMN_ID, itemId);

                Fragment frag = new ShoppingListItemFragment();
                frag.setArguments(args);
                loadFragment(frag, NO_ANIMATION);
            }

            // Remove-checked takes the Checked rows off the screen first, then deletes each
            // checked model through the ORM.
            if (view.getId() == R.id.action_remove_checked) {
                // The "Checked" section is always appended last, so this walks back from the end
                // and removes rows until it has removed that section's header, which may be the
                // first child when every item is checked.
                for (int i = mContainer.getChildCount() - 1; i >= 0; --i){
                    View v = mContainer.getChildAt(i);
                    mContainer.removeView(v);
                    if(((Long)v.getTag()).longValue() == 0){
                        // is header
                        break;
                    }
                }

                // Models are gathered first and removed after the loop, because removing from
                // mModels inside its own for-each would throw ConcurrentModificationException. A
                // model whose delete fails stays in the list.
                List<ShoppingListItemModel> lstRemoval = new ArrayList<ShoppingListItemModel>();
                for (ShoppingListItemModel model : mModels) {
                    if (model.checked > 0 && ORM.ShoppingListItem.delete(model)) {
                        lstRemoval.add(model);
                    }
                }
                for (ShoppingListItemModel model : lstRemoval) {
                    mModels.remove(model);
                }
                // With the Checked section gone, its control is hidden and its name leaves
                // mSections.
                mControl.setVisibility(View.GONE);
                mSections.remove("Checked");
            }

            // Toggles a row's toolbar; the button's tag is that toolbar. The same ExpandAnimation
            // call collapses a visible toolbar and expands a gone one.
            if (view.getId() == R.id.action_everywhere) {
                View vToolbar = (View)view.getTag();
                Animation anim, animation;
                anim = vToolbar.getAnimation();
                if (mToolbar != null) {
                    animation = mToolbar.getAnimation();
                } else {
                    animation = null;
                }

                // Nothing happens while this toolbar or the remembered one is still animating.
                // This keeps a second click from starting an opposite animation midway.
                if ((anim == null || anim.hasEnded())
                        && (animation == null || animation.hasEnded())) {
                    if (mToolbar != null && mToolbar.getVisibility() == View.VISIBLE) {
                        mToolbar.startAnimation(new ExpandAnimation(mToolbar,
                                80));
                        mToolbar = null;
                    }
                    if (vToolbar.getVisibility() == View.GONE) {
                        vToolbar.startAnimation(new ExpandAnimation(vToolbar,
                                80));
                        mToolbar = vToolbar;
                    }
                }
            }

            // On the first press the quantity button swaps the add icon for the count display. The
            // row's toolbar opens if it is hidden and not animating, and any other open toolbar
            // collapses.
            if (view.getId() == R.id.action_qty) {
                View vAdd = view.findViewById(R.id.qty_add);
                View vQty = view.findViewById(R.id.qty_has);

                if (vAdd.getVisibility() == View.VISIBLE) {
                    vAdd.setVisibility(View.INVISIBLE);
                    vQty.setVisibility(View.VISIBLE);
                }

                ViewGroup vToolbar = (ViewGroup)view.getTag();

                if (vToolbar.getVisibility() == View.GONE) {
                    Animation anim, animation;
                    anim = vToolbar.getAnimation();
                    if (mToolbar != null) {
                        animation = mToolbar.getAnimation();
                    } else {
                        animation = null;
                    }
                    if ((anim == null || anim.hasEnded())
                            && (animation == null || animation.hasEnded())) {
                        if (mToolbar != null && mToolbar.getVisibility() == View.VISIBLE) {
                            mToolbar.startAnimation(new ExpandAnimation(mToolbar,
                                    80));
                        }
                        mToolbar = vToolbar;
                        vToolbar.startAnimation(new ExpandAnimation(vToolbar,
                            80));
                    }
                }
            }

            // The stepper's tag is the action_qty view, and txt_qty's tag is the row view, whose
            // tag is the primary key. Example: "2" becomes 3 on screen, and quantity 3 is saved
            // for that model.
            if (view.getId() == R.id.action_stepper_add) {
                View qtyAction = (View)view.getTag();
                TextView txtQty = (TextView)qtyAction.findViewById(R.id.txt_qty);
                int iAmount = Integer.parseInt(txtQty.getText().toString()) + 1;
                txtQty.setText(String.valueOf(iAmount));

                View itemView = (View)txtQty.getTag();
                updateQty(((Long)itemView.getTag()).longValue(), iAmount);
            }

            // Subtract stops at zero. For example, "1" gives 0, which brings back the add icon,
            // hides the count and collapses the open toolbar if it is idle; quantity 0 is then
            // saved.
            if (view.getId() == R.id.action_stepper_subtract) {
                View qtyAction = (View)view.getTag();
                TextView txtQty = (TextView)qtyAction.findViewById(R.id.txt_qty);
                int iAmount = Integer.parseInt(txtQty.getText().toString()) - 1;
                if (iAmount <= 0) {
                    iAmount = 0;

                    qtyAction.findViewById(R.id.qty_add).setVisibility(View.VISIBLE);
                    qtyAction.findViewById(R.id.qty_has).setVisibility(View.INVISIBLE);

                    Animation animation;
                    if (mToolbar != null) {
                        animation = mToolbar.getAnimation();
                    } else {
                        animation = null;
                    }
                    if (animation == null || animation.hasEnded()) {
                        if (mToolbar != null && mToolbar.getVisibility() == View.VISIBLE) {
                            mToolbar.startAnimation(new ExpandAnimation(mToolbar,
                                    80));
                            mToolbar = null;
                        }
                    }
                }
                txtQty.setText(String.valueOf(iAmount));

                View itemView = (View)txtQty.getTag();
                updateQty(((Long)itemView.getTag()).longValue(), iAmount);
            }

            // The checkbox's tag is the row view. The icon flips between "checked" and
            // "unchecked", the model's checked flag is saved as 1 or 0, and the row is taken out
            // and put back in the section that fits its new state.
            if (view.getId() == R.id.action_svg_checkbox) {
                View itemView = (View)view.getTag();
                long itemId = ((Long)itemView.getTag()).longValue();

                SVGView svgView = (SVGView)view;
                if (svgView.getSvgFile().equals("checked")) {
                    svgView.setSVGFile("unchecked");
                } else {
                    svgView.setSVGFile("checked");
                }

                // This loop does not break, so each model with that key is updated and saved.
                for (ShoppingListItemModel model : mModels) {
                    if (itemId == model.getPrimaryKey()) {
                        model.checked = (svgView.getSvgFile().equals("checked") ? 1 : 0);
                        ORM.ShoppingListItem.save(model);
                    }
                }
                // Taking the row out may leave its header empty. removeOrphanHeaders drops that
                // header before the row is put back.
                mContainer.removeView(itemView);
                removeOrphanHeaders();

                if (!svgView.getSvgFile().equals("checked")) {
                    // The loop stops at the map entry whose list holds this row's key and leaves
                    // that entry in pair, which gives the section the unchecked row returns to.
                    Iterator it = mMapModels.entrySet().iterator();
                    Map.Entry pair = null;
                    while (it.hasNext()) {
                        boolean bFound = false;
                        pair = (Map.Entry)it.next();
                        List<ShoppingListItemModel> list = (List<ShoppingListItemModel>)pair.getValue();
                        for (ShoppingListItemModel model : list) {
                            if (model.getPrimaryKey() == ((Long)itemView.getTag()).longValue()) {
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound) {
                            break;
                        }
                    }

                    if (pair != null) {
                        String strSection = (String)pair.getKey();
                        Log.d(TAG, "FOUND PAIR: "+ strSection);
                        // A section with no header on screen goes to the top. The row is inserted
                        // at 0 and then its header at 0, so the header ends up above the row.
                        if (!mSections.contains(strSection)) {
                            Log.d(TAG, "ADDING SECTION");
                            mContainer.addView(itemView, 0);
                            mContainer.addView(buildHeader(strSection), 0);
                            mSections.add(strSection);
                        } else {
                            Log.d(TAG, "ADDING TO EXISTING SECTION");

                            // If the section is already shown, the row goes right after the header
                            // whose text equals the section name.
                            for (int i = 0; i < mContainer.getChildCount(); i++) {
                                View child = mContainer.getChildAt(i);
                                if (((Long)child.getTag()).longValue() == 0) {
                                    if (((TextView)child.findViewById(R.id.text)).getText()
                                            .equals(strSection)) {
                                        mContainer.addView(itemView, i+1);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A checked row goes last. The Checked header and the remove control are added
                    // first if they are not shown, which keeps Checked as the final section.
                    if (!mSections.contains("Checked")) {
                        mContainer.addView(buildHeader("Checked"), mContainer.getChildCount());
                        mSections.add("Checked");
                        mControl.setVisibility(View.VISIBLE);
                    }
                    mContainer.addView(itemView, mContainer.getChildCount());
                }
            }

            // Move: the button's tag is the row view. The dialog lists every department name from
            // ORM.Department in list order, so the index of a picked entry is also its index in
            // lstDept.
            if (view.getId() == R.id.action_move) {
                final View itemView = (View)view.getTag();
                final List<DepartmentModel> lstDept = ORM.Department.getAll();

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("Select department:-");
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                        getActivity(), android.R.layout.select_dialog_item);
                for (int i = 0; i < lstDept.size(); i++) {
                    arrayAdapter.add(lstDept.get(i).departmentName);
                }

                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openToolbar();
                    }
                });

                dialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position of the picked adapter entry and matches the same
                        // index in lstDept.
                        DepartmentModel deptModel = lstDept.get(which);
                        // old section
                        Iterator it = mMapModels.entrySet().iterator();
                        // Finds the map entry that holds this row's item and points the model at
                        // the new department. Only if the save succeeds is the model moved from
                        // the old list to the new section's list, and that list is created if it
                        // is missing.
                        while (it.hasNext()) {
                            boolean bFound = false;
                            Map.Entry pair = (Map.Entry)it.next();
                            List<ShoppingListItemModel> list = (List<ShoppingListItemModel>)pair.getValue();
                            for (ShoppingListItemModel model : list) {
                                if (model.getPrimaryKey() == ((Long)itemView.getTag()).longValue()) {
                                    bFound = true;
                                    // move
                                    model.departmentIdentifier = deptModel.getPrimaryKey();
                                    if (ORM.ShoppingListItem.save(model)) {
                                        list.remove(model);
                                        // An emptied old list only drops its name from mSections
                                        // here; removeOrphanHeaders removes its header view later.
                                        if (list.size() == 0) {
                                            mSections.remove(pair.getKey());
                                        }
                                        // new section
                                        if (!mMapModels.containsKey(deptModel.departmentName)) {
                                            mMapModels.put(deptModel.departmentName,
                                                    new ArrayList<ShoppingListItemModel>());
                                        }
                                        mMapModels.get(deptModel.departmentName).add(model);
                                        // Only unchecked rows move on screen. A checked row stays
                                        // under Checked while its model now belongs to the new
                                        // department.
                                        if (model.checked == 0) {
                                            mContainer.removeView(itemView);
                                            // found it
                                            if (mSections.contains(deptModel.departmentName)) {
                                                for (int i = 0; i < mContainer.getChildCount();
                                                        i++) {
                                                    View child = mContainer.getChildAt(i);
                                                    if (((Long)child.getTag()).longValue() == 0) {
                                                        if (((TextView)child
                                                                .findViewById(R.id.text))
                                                                .getText()
                                                                .equals(deptModel.departmentName)) {
                                                            mContainer
                                                                    .addView(itemView, i+1);
                                                            break;
                                                        }
                                                    }
                                                }
                                            } else {
                                                // not found
                                                mContainer.addView(itemView, 0);
                                                mContainer.addView(buildHeader(
                                                        deptModel.departmentName), 0);
                                                mSections.add(deptModel.departmentName);
                                            }
                                        }
                                    }
                                    // Breaking right after the match leaves the model loop, so the
                                    // list.remove above does not upset the for-each that is still
                                    // running.
                                    break;
                                }
                            }
                            if (bFound) {
                                break;
                            }
                        }
                        // The toolbar was collapsed before the dialog opened, so it is no longer
                        // tracked once a department is picked.
                        mToolbar = null;
                        removeOrphanHeaders();
                    }
                });

                // The open toolbar is collapsed before the dialog shows. mToolbar still points at
                // it, so Cancel can reopen it through openToolbar.
                closeToolbar();
                dialog.show();
            }
        }
    };

	/**
	 * Loads the stored items at once and passes a listener that reloads them and rebuilds through
	 * buildCurrentState when a response arrives. The options menu is turned on for the add-item
	 * action.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        setContentView(R.layout.fragment_shoppinglist);

        mModels = ORM.ShoppingListItem.getAll(getShoppingListener());

        return super.onCreateView(inflater, container, savedInstanceState);
	}

    // Called For Refresh
	@Override
	protected void buildCurrentState() {
	    super.buildCurrentState();

		mContainer = (LinearLayout)mRootView.findViewById(R.id.shoppinglist_container);
		mControl = mRootView.findViewById(R.id.ctrl);
		// The container, the shown sections and the remove-checked control are cleared first, so
		// the rebuild never adds rows on top of old ones or counts a header that is gone.
		mContainer.removeAllViews();
		mSections.clear();
		mControl.setVisibility(View.GONE);

        // With no models yet, nothing is built and the content is not made visible. The listener
        // rebuilds once data arrives.
        if (mModels != null) {
            prepareData();
            buildDynamicViews();
            setContentVisible(true);
        }
	}

	// Get Data After Refresh
	private BaseORM.DataListener getShoppingListener() {
        return new BaseORM.DataListener() {
			@Override
			public void onResponse(JSONObject response) {
				// A null response, or one that comes after the screen has left its activity, is
				// ignored, and the current list stays on screen.
				if (response != null && getActivity() != null) {
					mModels = ORM.ShoppingListItem.getAll();

					buildCurrentState();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// Errors are only logged, and the list on screen is left as it is. String.valueOf
				// turns a null message into the text "null".
				Log.e(TAG, String.valueOf(error.getMessage()));
			}
		};
	}

	// Build map from response data
	private void prepareData() {
	    // A new map is built on each call, so a refresh drops sections that came from earlier
	    // data.
	    mMapModels = new HashMap<String, List<ShoppingListItemModel>>();

	    for (ShoppingListItemModel model : mModels) {
	        // The tests run in order. A coupon with no department goes to "eCoupons". A positive
	        // department id goes under that department's name, or under "Uncategorized" if
	        // findById returns null. Anything else goes to "Uncategorized". Example: a coupon item
	        // with department 3, named Dairy, lands in Dairy.
	        if (model.couponIdentifier != 0 && model.departmentIdentifier == 0) {
                if (!mMapModels.containsKey("eCoupons")) {
                    mMapModels.put("eCoupons", new ArrayList<ShoppingListItemModel>());
                }
	            mMapModels.get("eCoupons").add(model);
            } else if (model.departmentIdentifier > 0) {
                String strDept = "Uncategorized";
                DepartmentModel deptModel = ORM.Department.findById(model.departmentIdentifier);
                if (deptModel != null) {
                    strDept = deptModel.departmentName;
                }
                if (!mMapModels.containsKey(strDept)) {
                    mMapModels.put(strDept, new ArrayList<ShoppingListItemModel>());
                }
                mMapModels.get(strDept).add(model);
            } else {
                if (!mMapModels.containsKey("Uncategorized")) {
                    mMapModels.put("Uncategorized", new ArrayList<ShoppingListItemModel>());
                }
                mMapModels.get("Uncategorized").add(model);
            }
	    }
	}

    /**
     * Unchecked items are added section by section in HashMap iteration order, so the order of
     * sections is not fixed. A header is added only before a section's first unchecked item, so a
     * section whose items are all checked gets no header. Checked items from all sections go under
     * one trailing Checked header.
     */
    protected void buildDynamicViews() {
        if (mMapModels != null) {
            mContainer.removeAllViews();

            List<ShoppingListItemModel> listChecked = new ArrayList<ShoppingListItemModel>();
            Iterator<Map.Entry<String, List<ShoppingListItemModel>>> it
                    = mMapModels.entrySet().iterator();
            while (it.hasNext()) {
                boolean bSection = false;
                Map.Entry pair = (Map.Entry)it.next();
                List<ShoppingListItemModel> list = (List<ShoppingListItemModel>)pair.getValue();
                for (ShoppingListItemModel model : list) {
                    if (model.checked == 0) {
                        if (!bSection) {
                            bSection = true;
                            mSections.add((String)pair.getKey());
                            mContainer.addView(buildHeader((String)pair.getKey()));
                        }
                        mContainer.addView(buildShoppingListItemView(model));
                    } else {
                        listChecked.add(model);
                    }
                }
            }

            if (listChecked.size() > 0) {
            	mSections.add("Checked");
            	mContainer.addView(buildHeader("Checked"), mContainer.getChildCount());
                for (ShoppingListItemModel model : listChecked) {
                    mContainer.addView(buildShoppingListItemView(model),
                            mContainer.getChildCount());
                }
                mControl.setVisibility(View.VISIBLE);
            }
        }
        // The remove-checked listener is attached even when there is no map to build from.
        mControl.findViewById(R.id.action_remove_checked).setOnClickListener(mClickListener);
    }

	/**
	 * Header views are tagged 0L, the marker that every walk over the container uses to tell
	 * headers from item rows.
	 */
	private View buildHeader(String strTitle) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.item_heading, null);
		view.setTag(0L);
		TextView txt_title = (TextView)view.findViewById(R.id.text);
		txt_title.setText(strTitle);

		return view;
	}

	/**
	 * The row's tag is the item's primary key. Handlers read it back to find the model in mModels
	 * or mMapModels.
	 */
	private View buildShoppingListItemView(ShoppingListItemModel model) {
		LayoutInflater inflater = (LayoutInflater)getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.item_shoppinglist, null);
        view.setTag(model.getPrimaryKey());
        ThemeHelper.decorate((ViewGroup)view); // Apply Theme colors

        updateShoppingListItemView(view, model);

		return view;
	}

    /** Binds the model's data and click handlers to an item view */
    private void updateShoppingListItemView(View view, ShoppingListItemModel model) {
        // Binds one row. The tags set below form chains: toolbar to row, action_everywhere and
        // action_qty to toolbar, steppers to action_qty, and the move button, checkbox and txt_qty
        // to the row.
        SVGView svg_checkbox = (SVGView)view.findViewById(R.id.action_svg_checkbox);
        SVGView action_info = (SVGView)view.findViewById(R.id.action_info);
        SVGView svg_add_btn = (SVGView)view.findViewById(R.id.svg_add_btn);
        SVGView svg_info = (SVGView)view.findViewById(R.id.svg_info);
        TextView txt_title = (TextView)view.findViewById(R.id.txt_title);
        TextView txt_desc = (TextView)view.findViewById(R.id.txt_desc);
        TextView txt_expiry = (TextView)view.findViewById(R.id.txt_expiry);
        View toolbar = view.findViewById(R.id.toolbar);
        View ctrl = view.findViewById(R.id.ctrl);
        View ctrl_coupon = view.findViewById(R.id.ctrl_coupon);
        View qty_add = view.findViewById(R.id.qty_add);
        View qty_has = view.findViewById(R.id.qty_has);
        TextView txt_qty = (TextView)view.findViewById(R.id.txt_qty);

        // action buttons
        View action_everywhere = view.findViewById(R.id.action_everywhere);
        View action_qty = view.findViewById(R.id.action_qty);
        View action_stepper_subtract = view.findViewById(R.id.action_stepper_subtract);
        View action_stepper_add = view.findViewById(R.id.action_stepper_add);
        View action_move = view.findViewById(R.id.action_move);

        // feed buttons
        toolbar.setTag(view);

        // action_everywhere gets both a click, which toggles the toolbar, and a long click, which
        // offers removal.
        action_everywhere.setTag(toolbar);
        action_everywhere.setOnLongClickListener(this);
        action_everywhere.setOnClickListener(mClickListener);

        action_qty.setTag(toolbar);
        action_qty.setOnClickListener(mClickListener);

        action_stepper_subtract.setTag(action_qty);
        action_stepper_subtract.setOnClickListener(mClickListener);
        action_stepper_add.setTag(action_qty);
        action_stepper_add.setOnClickListener(mClickListener);

        action_move.setTag(view);
        action_move.setOnClickListener(mClickListener);

        // Any positive checked value shows the checked icon, matching the check handler, which
        // saves 1 or 0.
        if(model.checked > 0){
            svg_checkbox.setSVGFile("checked");
        } else {
            svg_checkbox.setSVGFile("unchecked");
        }
        svg_checkbox.setTag(view);
        svg_checkbox.setOnClickListener(mClickListener);

        svg_info.setSVGFile("help");

            // Coupon items show the coupon panel in place of the quantity controls, and a click on
            // the panel opens the item's detail.
            if (model.couponIdentifier > 0) {
                ctrl.setVisibility(View.GONE);
                ctrl_coupon.setVisibility(View.VISIBLE);
                ctrl_coupon.setTag(model.getPrimaryKey());
                ctrl_coupon.setOnClickListener(mClickListener);
            } else {
                ctrl.setVisibility(View.VISIBLE);
                ctrl_coupon.setVisibility(View.GONE);
            }

            // The info button is set up and shown only for coupon or ad items. Otherwise it keeps
            // the visibility given by the layout.
            if (model.couponIdentifier > 0 || model.adItemIdentifier > 0) {
                action_info.setSVGFile("help");
                action_info.setTag(model.getPrimaryKey());
                action_info.setOnClickListener(mClickListener);
                action_info.setVisibility(View.VISIBLE);
            }

            // Colours the add button with the value of the bririra_green colour resource, read as
            // a string.
            svg_add_btn.setSVGFile("add_btn", getActivity().getResources().getString(R.color.bririra_green));

            txt_title.setText(model.itemName);
            txt_desc.setText(model.dealDetails);
            // Date reads expiration as epoch milliseconds. The pattern formats it in the device's
            // default locale and time zone, for example "Expires: 03/07/2021".
            Date date = new Date(model.expiration);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            txt_expiry.setText(String.format("Expires: %s", dateFormat.format(date)));

            // dealDetails must not be null here, since equals is called on it. An empty string
            // hides the description.
            if (!model.dealDetails.equals("")) {
                txt_desc.setVisibility(View.VISIBLE);
            } else {
                txt_desc.setVisibility(View.GONE);
            }
            // The expiry line is shown only for items with a nonzero coupon id.
            if (model.couponIdentifier != 0) {
                txt_expiry.setVisibility(View.VISIBLE);
            } else {
                txt_expiry.setVisibility(View.GONE);
            }

            // txt_qty's tag lets the stepper handlers get from the count back to the row and its
            // primary key.
            txt_qty.setTag(view);
            txt_qty.setText(String.valueOf(model.quantity));

            // A quantity above zero shows the count display, and zero or less shows the add icon.
            // INVISIBLE keeps the hidden view's space, so the row does not shift when the two
            // swap.
            if (model.quantity > 0) {
                qty_has.setVisibility(View.VISIBLE);
                qty_add.setVisibility(View.INVISIBLE);
            } else {
                qty_has.setVisibility(View.INVISIBLE);
                qty_add.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Collapses the remembered toolbar only if it is visible and not animating. mToolbar is kept,
     * so openToolbar can reopen the same toolbar.
     */
    private void closeToolbar() {
        Animation animation;
        if (mToolbar != null) {
            animation = mToolbar.getAnimation();
        } else {
            animation = null;
        }
        if ((animation == null
                || animation.hasEnded())
                && mToolbar != null
                && mToolbar.getVisibility() == View.VISIBLE) {
            mToolbar.startAnimation(new ExpandAnimation(mToolbar, 80));
        }
    }

    /**
     * The counterpart used by the move dialog's Cancel. It expands mToolbar again only if that
     * toolbar is gone and idle.
     */
    private void openToolbar() {
        Animation animation;
        if (mToolbar != null) {
            animation = mToolbar.getAnimation();
        } else {
            animation = null;
        }
        if ((animation == null
                || animation.hasEnded())
                && mToolbar != null
                && mToolbar.getVisibility() == View.GONE) {
            mToolbar.startAnimation(new ExpandAnimation(mToolbar, 80));
        }
    }

	/**
	 * Each inflated menu item is passed to ThemeHelper.forceDecorate before the superclass call.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_shoppinglist, menu);

		for(int i=0; i < menu.size(); i++) {
            ThemeHelper.forceDecorate(menu.getItem(i));
        }

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = false;

		// Add item asks for a name in a dialog. The item is built only when Ok is pressed, and
		// Cancel does nothing.
		if (item.getItemId() == R.id.action_add_to_list) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle("Add item to shopping list");
			alert.setMessage("What is the name of the item?");

			// Set an EditText view to get user input
			final EditText input = new EditText(getActivity());
			alert.setView(input);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        String strItem = input.getText().toString();
	                        final ShoppingListItemModel model = new ShoppingListItemModel(strItem);
	                        model.quantity = 1;

                            // A new item has no department and starts at quantity 1, so it belongs
                            // to "Uncategorized". The models, the map and the view change only if
                            // the save succeeds.
                            if (ORM.ShoppingListItem.save(model)) {
                                mModels.add(model);
                                if (!mMapModels.containsKey("Uncategorized")) {
                                    mMapModels.put("Uncategorized",
                                            new ArrayList<ShoppingListItemModel>());
                                }
                                mMapModels.get("Uncategorized").add(model);
                                // If an Uncategorized header is shown, the new row goes right
                                // after it, at the top of that section.
                                if (mSections.contains("Uncategorized")) {
                                    for (int i = 0; i < mContainer.getChildCount(); i++) {
                                        View view = mContainer.getChildAt(i);
                                        if (view != null) {
                                            if (((Long)view.getTag()).longValue() == 0) {
                                                if (((TextView)view.findViewById(R.id.text)).getText()
                                                        .equals("Uncategorized")) {
                                                    mContainer.addView(buildShoppingListItemView(
                                                                model), i+1);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // With no header shown, the header and item are added at
                                    // the bottom of the list, above the Checked header if shown.
                                    int at = mContainer.getChildCount();
                                    for (int i = 0; i < mContainer.getChildCount(); i++) {
                                        View view = mContainer.getChildAt(i);
                                        if (((Long)view.getTag()).longValue() == 0
                                                && ((TextView)view.findViewById(R.id.text))
                                                .getText().equals("Checked")) {
                                            at = i;
                                            break;
                                        }
                                    }
                                    mContainer.addView(buildHeader("Uncategorized"), at);
                                    mContainer.addView(buildShoppingListItemView(model), at + 1);
                                    mSections.add("Uncategorized");
                                }
                            }
	                    }
	                });

	            alert.setNegativeButton("Cancel",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	                });

	            alert.show();
	            bReturn = true;
		}

		// Returns true when the item was handled here and otherwise leaves it to the superclass.
		return bReturn ? bReturn : super.onOptionsItemSelected(item);
	}

	/**
	 * A header is orphaned when it is the last child or is directly followed by another header.
	 * Each removed header also leaves mSections, and removing Checked hides its control. Example:
	 * [Dairy header, Produce header, row] loses Dairy and becomes [Produce header, row].
	 */
	private void removeOrphanHeaders() {
        // remove orphan headers
        for(int i = 0; i<mContainer.getChildCount(); i++) {
            View curView = mContainer.getChildAt(i);
            if(((Long)curView.getTag()).longValue() == 0) {
                // is header
                if (i+1 >= mContainer.getChildCount()) {
                    // nothing under, kill
                    String strTitle = ((TextView)curView.findViewById(R.id.text)).getText()
                            .toString();
                    if (mSections.contains(strTitle)) {
                        mSections.remove(strTitle);
                    }
                    if (strTitle.equals("Checked")) {
                        mControl.setVisibility(View.GONE);
                    }
                    // Removing a child shifts later indices down, so the index is reset to scan
                    // again from near the top.
                    mContainer.removeViewAt(i);
                    i = 0;
                } else {
                    View lookAhead = mContainer.getChildAt(i+1);
                    if (((Long)lookAhead.getTag()).longValue() == 0) {
                        // next is header too, kill
                        String strTitle = ((TextView)curView.findViewById(R.id.text)).getText()
                                .toString();
                        if (mSections.contains(strTitle)) {
                            mSections.remove(strTitle);
                        }
                        if (strTitle.equals("Checked")) {
                            mControl.setVisibility(View.GONE);
                        }
                        mContainer.removeViewAt(i);
                        i = 0;
                    }
                }
            }
        }
	}

    /**
     * Sets the quantity on the first model with this key and saves it; a key that matches no model
     * changes nothing.
     */
    private void updateQty(long primaryKey, int qty) {
        for (ShoppingListItemModel model : mModels) {
            if (primaryKey == model.getPrimaryKey()) {
                model.quantity = qty;
                ORM.ShoppingListItem.save(model);
                break;
            }
        }
    }

    /**
     * A long press on action_everywhere arrives here: its tag is the toolbar, whose tag is the
     * row, whose tag is the primary key. It returns true, which consumes the long press, only when
     * a model matches. A confirmed Remove deletes the item and takes away its row and any header
     * that is left empty.
     */
    public boolean onLongClick (View v) {
        boolean bReturn = false;
        final long primaryKey = ((Long)((View)((View)v.getTag()).getTag()).getTag()).longValue();
        // the clicked view's tag is the toolbar, whose tag is the item view
        final View itemView = (View)((View)v.getTag()).getTag();

        for (final ShoppingListItemModel model : mModels) {
            if (primaryKey == model.getPrimaryKey()) {
                bReturn = true;

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                // The item name is formatted into the markup so that it shows in bold in the
                // confirmation message.
                Spanned tHtml = Html.fromHtml(
                        String.format("Remove <b>%s</b> from shopping list?", model.itemName));
                        alert.setTitle("Shopping list");
                        alert.setMessage(tHtml);
                        alert.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (ORM.ShoppingListItem.delete(model)) {
                                    mContainer.removeView(itemView);
                                    removeOrphanHeaders();
                                }
                            }
                        });
                        // A null listener lets Cancel just close the dialog without doing anything
                        // else.
                        alert.setNegativeButton("Cancel", null);
                        alert.show();
                break;
            }
        }
        return bReturn;
    }
}
