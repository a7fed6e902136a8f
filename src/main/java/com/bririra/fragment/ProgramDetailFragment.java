/*
 * Shows the details of one loyalty program, loaded from local storage by the "id" in the fragment
 * arguments. If no program is found, the screen backs out.
 */
package com.bririra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bririra.R;
import com.bririra.data.ORM;
import com.bririra.data.model.ProgramModel;
import com.bririra.fragment.base.ESFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProgramDetailFragment extends ESFragment {

    private ProgramModel mModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.fragment_program_detail);

        // Looked up once per view creation; buildCurrentState later reads this field.
        mModel = ORM.Program.findById(getArguments().getLong("id"));

        // Set before super.onCreateView, so the base class shows the content area at once rather
        // than waiting for a load.
        mbShowContent = true;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void buildCurrentState() {
        if (mModel != null) {
            TextView txtProgramName = (TextView) mRootView.findViewById(R.id.txt_program_name);
            TextView txtProgramDescription = (TextView) mRootView.findViewById(R.id.txt_program_description);
            TextView txtProgramAsOf = (TextView) mRootView.findViewById(R.id.txt_program_asof);
            TextView txtProgramNumber = (TextView) mRootView.findViewById(R.id.txt_program_number);
            TextView txtProgramMisc1 = (TextView) mRootView.findViewById(R.id.txt_program_misc1);
            TextView txtProgramMisc2 = (TextView) mRootView.findViewById(R.id.txt_program_misc2);
            TextView txtProgramRedeemed = (TextView) mRootView.findViewById(R.id.txt_program_redeemed);

            ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.program_progress);

            txtProgramName.setText(mModel.programName);
            txtProgramDescription.setText(mModel.promo);
            // es_expiresOn is taken as milliseconds since the epoch and shown as month/day/year,
            // labelled as the "as of" date.
            txtProgramAsOf.setText(new SimpleDateFormat("MM/dd/yyyy").format(new Date(mModel.es_expiresOn)));
            txtProgramNumber.setText(mModel.balance);
            txtProgramMisc1.setText(mModel.earningDescription);
            txtProgramMisc2.setText(mModel.accrualDisplay);
            txtProgramRedeemed.setText(String.format("Points Redeemed: %s", mModel.totalRedeemed));

            progressBar.setMax(100);
            // With max 100, earnedPercentage must hold an integer string such as "40", which fills
            // 40 percent of the bar; Integer.parseInt throws on any other text.
            progressBar.setProgress(Integer.parseInt(mModel.earnedPercentage));
        } else {
            // No stored program for the given id, so the fragment leaves instead of showing empty
            // fields.
            getActivity().onBackPressed();
        }

        super.buildCurrentState();
    }

}
