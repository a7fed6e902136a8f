/*
 * Shows the stored cards as a vertical list of rows, each with a nickname, a number built from the
 * card's key, a CODE_128 barcode of that number and a primary-card checkbox. The card list is
 * loaded in onCreateView, and buildCurrentState then inflates one row per card into the container.
 * Each row and its checkbox carry the card's index in mCards as their view tag, which is how the
 * click handlers map a view back to its model. A change to the primary flag or a removal is saved
 * locally through the ORM and then sent as a PUT for that card under the user's path.
 */
package com.bririra.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.bririra.R;
import com.bririra.data.ORM;
import com.bririra.data.model.CardModel;
import com.bririra.data.orm.CardORM;
import com.bririra.fragment.base.ESFragment;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;
import com.bririra.ui.view.SVGView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardMaintenanceFragment extends ESFragment {
    private static final String TAG = "CardMaintenanceFragment";

    /**
     * Holds one inflated row per card, in the same order as mCards; the index-based tags depend on
     * the two staying aligned.
     */
    private ViewGroup mCardContainer;

    /**
     * Loaded once in onCreateView; cardAdded appends to it and the confirmed removal deletes from
     * it.
     */
    private List<CardModel> mCards;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.fragment_cardmaintenance);

        // Must run before buildCurrentState, which iterates this list to build the rows.
        mCards = ORM.Card.getAll();

        mbShowContent = true;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Appends a row for a newly added card and relies on mCardContainer having been set in
     * buildCurrentState. The row's tag comes from mCards.size() before the card is added, so with
     * three cards the new row gets tag 3, which is the index the card takes in the list on the
     * next line.
     */
    public void cardAdded(CardModel card) {
        mCardContainer.addView(buildCardView(mCards.size(), card));
        mCards.add(card);
    }

    @Override
    protected void buildCurrentState() {
        mCardContainer = (ViewGroup)mRootView.findViewById(R.id.card_container);

        for (int i = 0; i < mCards.size(); i++) {
            // Inserting at index i keeps the i-th row in line with mCards.get(i) and with its tag.
            mCardContainer.addView(buildCardView(i, mCards.get(i)), i);
        }

        super.buildCurrentState();
    }

    private View buildCardView(int position, CardModel model) {
        View vCard = getActivity().getLayoutInflater().inflate(R.layout.item_card, null);

        SVGView checkbox = (SVGView)vCard.findViewById(R.id.card_primary);
        ImageView barcodeImage = (ImageView)vCard.findViewById(R.id.img_card_bar);
        TextView cardTitle = (TextView)vCard.findViewById(R.id.txt_card_title);
        TextView cardNumber = (TextView)vCard.findViewById(R.id.txt_card_number);

        // tag with position that allows us to access the model
        vCard.setTag(position);
        // The checkbox carries the same index because its click listener receives the checkbox
        // view itself, not the row.
        checkbox.setTag(position);

        vCard.setOnLongClickListener(getCardLongClickListener());
        checkbox.setOnClickListener(getCardSetPrimaryClickListener());

        // The shown and encoded number is "41" followed by the primary key, so a key of 57 gives
        // "4157".
        String strCardNumber = String.format("41%s", String.valueOf(model.getPrimaryKey()));

        // generate bitmap of barcode
        try {
            Bitmap bmpBarcode = CardORM.encodeAsBitmap(strCardNumber, BarcodeFormat.CODE_128, 800, 240);
            // On a WriterException the image view is left as inflated and only the error message
            // is logged.
            if (bmpBarcode != null) barcodeImage.setImageBitmap(bmpBarcode);
        }
        catch (WriterException err) {
            Log.e(TAG, err != null ? err.getMessage() : "Unknown exception");
        }

        cardTitle.setText(model.cardNickname);

        cardNumber.setText(strCardNumber);

        // The checkbox's SVG file name doubles as its state; the primary-click handler compares it
        // against "unchecked".
        if (model.primaryCard) {
            checkbox.setSVGFile("checked");
        }
        else {
            checkbox.setSVGFile("unchecked");
        }

        return vCard;
    }

    private View.OnClickListener getCardSetPrimaryClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is this card's index in mCards, kept current by the shifting done on
                // removal.
                int position = (int)view.getTag();
                CardModel card = mCards.get(position);

                // gotta reset all the check boxes...
                for (int i = 0; i < mCardContainer.getChildCount(); i++) {
                    SVGView svg = (SVGView)mCardContainer.getChildAt(i).findViewById(R.id.card_primary);
                    if (!svg.getSvgFile().equals("unchecked")) {
                        svg.setSVGFile("unchecked");
                    }
                }

                // set the clicked view primary
                ((SVGView)view.findViewById(R.id.card_primary)).setSVGFile("checked");

                // unset any cards that may have been flagged as primary already
                for (CardModel model : mCards) {
                    model.primaryCard = false;
                    // Every card is saved with the flag cleared, then the clicked one is saved
                    // again as primary, so at most one card stays primary locally.
                    ORM.Card.save(model);
                }

                card.primaryCard = true;
                ORM.Card.save(card);

                // send change to server
                SharedPreferences userData = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
                // With no stored user id the path is built with 0.
                long userId = userData.getLong("user_id", 0);
                String endPoint = String.format("/user/%s/card/%s", userId, card.getPrimaryKey());
                Map<String, String> params = new HashMap<String, String>();
                params.put("is_primary", "Y");

                // Only the chosen card is sent, with is_primary=Y; cards that lost the flag get no
                // request here.
                APIRequest request = new APIRequest(Request.Method.PUT, endPoint, params, null, null);
                VolleyManager.instance().dispatch(request);
            }
        };
    }

    private View.OnLongClickListener getCardLongClickListener() {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Final so the confirm callback can read it; it is the index at the time of the
                // long click, not at the time of confirming.
                final int position = (int)view.getTag();
                final CardModel card = mCards.get(position);

                // With one card only a notice is shown and nothing is removed, so this handler
                // never empties the list.
                if (mCards.size() == 1) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setTitle("Cannot remove last card");
                    alert.setMessage("Sorry, please add a new card before removing this one.");
                    alert.setPositiveButton("Ok", null);
                    alert.show();
                }
                else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setTitle("Remove card?");
                    alert.setMessage("Are you sure about removing this card from your account?");
                    alert.setPositiveButton("Yes, remove it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // shift the positions of the cards that follow the removed one
                            for (int i = position + 1; i < mCardContainer.getChildCount(); i++) {
                                View child = mCardContainer.getChildAt(i);
                                // Each following row's tag drops by one, e.g. removing index 1 of
                                // four rows turns tags 2 and 3 into 1 and 2, their indices once
                                // the row and card at 1 are gone; the checkbox then copies the
                                // row's new tag.
                                child.setTag(((int)child.getTag()) - 1);
                                child.findViewById(R.id.card_primary).setTag(((int)child.getTag()));
                            }

                            // The list entry and the row are removed at the same index so both
                            // keep the same order.
                            mCards.remove(position);
                            mCardContainer.removeViewAt(position);
                            ORM.Card.delete(card);

                            // send change to server
                            SharedPreferences userData = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
                            long userId = userData.getLong("user_id", 0);
                            String endPoint = String.format("/user/%s/card/%s", userId, card.getPrimaryKey());
                            Map<String, String> params = new HashMap<String, String>();
                            // The server is sent is_hidden=Y for this card.
                            params.put("is_hidden", "Y");

                            APIRequest request = new APIRequest(Request.Method.PUT, endPoint, params, null, null);
                            VolleyManager.instance().dispatch(request);
                        }
                    });
                    alert.setNegativeButton("No", null);
                    alert.show();
                }

                // Returning false reports the long click as not consumed.
                return false;
            }
        };
    }
}
