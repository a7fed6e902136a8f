/*
 * Shows the user's programs as rows, each with a name, a balance and a progress bar. onCreateView
 * loads the stored programs through ORM and passes a listener. When the server answers with a
 * non-null payload, the listener reloads from ORM, hides the loading view and reruns onResume to
 * rebuild the rows. onResume clears the list container and adds one row per program. An empty list
 * shows a fallback message, except on the first empty pass. A failed request hides the loading
 * view and shows a toast.
 */
package com.bririra.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.ProgramModel;

import java.util.List;

import org.json.JSONObject;

public class MyPointsFragment extends Fragment {
    //Member Variables
    private List<ProgramModel> mData;
    private ViewGroup mList;
    private TextView mText;
    private View mRootView;
    /**
     * The first empty pass of onResume clears this flag. So an empty cached list shown before the
     * server answers stays blank, but any later empty list shows the message.
     */
    private boolean firstCall = true; //display message if no data returned, but not on first call
    private View mLoadingView;

    //<editor-fold desc="Fragment Lifecycle Methods">
    public MyPointsFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the container adds the returned view itself.
        mRootView = inflater.inflate(R.layout.fragment_mypoints, container, false);

        // Loads the cached programs; the listener refreshes the list once the server answers
        mData = ORM.Program.getAll(getProgramDataListener());
        
        mList = (ViewGroup)mRootView.findViewById(R.id.mypoints_list);
        mText = (TextView)mRootView.findViewById(R.id.mypoints_text);
        mLoadingView = mRootView.findViewById(R.id.loading);

        return mRootView;
    }

    // Program API related callbacks
    private BaseORM.DataListener getProgramDataListener(){
        return new BaseORM.DataListener() {
            @Override
            public void onResponse(JSONObject data) {
                if(data != null) {
                    // The payload is never parsed here. It only signals that the refresh arrived,
                    // and the rows are re-read from the store. A null payload leaves the list and
                    // the loading view untouched.
                    mData = ORM.Program.getAll();
                    mLoadingView.setVisibility(View.GONE);
                    // onResume is called directly to rerun the rebuild with the fresh mData.
                    onResume();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("PROGRAMS", String.valueOf(error.getMessage()));
                // The refresh failed: the stored rows stay, and the user is told.
                mLoadingView.setVisibility(View.GONE);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.api_error, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    @Override
    public void onResume(){
        super.onResume();

        // Each pass rebuilds from mData. Without this clear, a resume or a server refresh would
        // append a second copy of every row.
        mList.removeAllViews();

        // A null mData leaves the container empty and shows no message.
        if(mData != null){
            if(mData.size() > 0){
                for(ProgramModel program : mData){
                    View itemView = buildProgramItem(program);
                    // buildProgramItem returns null once the fragment has no activity, so no row
                    // is added then.
                    if(itemView != null) { mList.addView(itemView); }
                }
            }else{
                if(!firstCall) {
                    loadDefaultText();
                }else{
                    firstCall = false;
                }
            }
        }
    }
    //</editor-fold>

    // Utility Methods
    private View buildProgramItem(ProgramModel program){

        // Null context check
        if(getActivity() == null) return null;

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // No parent is given; onResume adds the row to mList afterwards.
        View itemView = inflater.inflate(R.layout.item_program, null);
        itemView.setTag(program.getPrimaryKey());

        TextView  txtProgramName = (TextView)  itemView.findViewById(R.id.txt_program_name);
        TextView  txtProgramValue = (TextView) itemView.findViewById(R.id.txt_program_value);
        ProgressBar program_progress = (ProgressBar) itemView.findViewById(R.id.program_progress);

        txtProgramName.setText(program.programName);
        txtProgramValue.setText(program.balance);

        program_progress.setMax(100);
        // earnedPercentage must parse as a whole number against the fixed maximum of 100, so "45"
        // fills 45 of 100 steps.
        program_progress.setProgress(Integer.parseInt(program.earnedPercentage));

        return itemView;
    }
    private void loadDefaultText(){
        // The message only becomes visible here and is never hidden again by this class.
        mText.setText("It appears there aren't any programs currently available\n\nPlease check back soon - \nnew programs are always being offered! ");
        mText.setVisibility(View.VISIBLE);
    }
}
