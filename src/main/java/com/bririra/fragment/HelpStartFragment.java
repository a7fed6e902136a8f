/*
 * Lists help topics as tappable rows and opens the tapped topic's page in a HelpFragment. Topics
 * are read from the ORM when the view is created, and a data listener re-reads them and rebuilds
 * the list when new data arrives. Each row stores its topic URL as its view tag, which the shared
 * click listener reads to build the HelpFragment arguments.
 */
package com.bririra.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.HelpTopicModel;
import com.bririra.fragment.base.ESFragment;

import java.util.List;

import org.json.JSONObject;

public class HelpStartFragment extends ESFragment {

	private List<HelpTopicModel> mHelpTopics;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setContentView(R.layout.fragment_help_start);
		// The returned list feeds the first build; the listener below replaces it when the request
		// responds.
		mHelpTopics = ORM.HelpTopic.getAll(getHelpTopicDataListener());
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	private BaseORM.DataListener getHelpTopicDataListener() {
		return new BaseORM.DataListener() {
			
			@Override
			public void onResponse(JSONObject data) {
				if(data == null) {
					// With no data the list is left as is and only content display is enabled.
					mbShowContent = true;
				}
				else {
					mHelpTopics = ORM.HelpTopic.getAll();
					setContentVisible(true);
					// Rebuilds rows from the freshly read topics after the content is made
					// visible.
					buildCurrentState();
				}
			}
			
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
		};
	}
	
	@Override
	protected void buildCurrentState() {
		super.buildCurrentState();
		ViewGroup vg = (ViewGroup) mRootView.findViewById(R.id.list_topics);
		// Clears old rows first so a rebuild triggered by the listener does not duplicate topics.
		vg.removeAllViews();
		if(mHelpTopics != null) {
			for(HelpTopicModel helpModel : mHelpTopics) {
				View v = getActivity().getLayoutInflater().inflate(R.layout.item_simple_text, null);
				TextView t = (TextView) v.findViewById(R.id.text);
				t.setText(helpModel.topicName);
				// The tag carries the topic URL to the click listener, so one listener serves
				// every row.
				v.setTag(helpModel.topicUrl);
				v.setOnClickListener(getClickListener());
				v.setClickable(true);
				vg.addView(v);
			}
		}
	}
	
	private View.OnClickListener getClickListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads back the URL stored on the row's tag; it becomes HelpFragment's "url"
				// argument.
				String url = (String) v.getTag();
				Bundle args = new Bundle();
				args.putString("url", url);
				Fragment hf = new HelpFragment();
				hf.setArguments(args);
				loadFragment(hf, NO_ANIMATION);
			}
		};
	}
}
