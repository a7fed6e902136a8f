/*
 * Shows the user's cards as swipeable barcode pages, with the caller's logo above them and a
 * bubble indicator that follows the swipe offset. Caller and cards are loaded once in onCreate,
 * and the pager opens on the card flagged primary. Each page draws a CODE_128 barcode of "41"
 * followed by the card's key. Tapping the clip on a non-primary page makes that card primary:
 * cached pages are restyled, every card is saved with the new flag, a PUT marks the card primary
 * on the server, and an alert explains that clipped eCoupons stay with their card.
 */
package com.bririra.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririra.Config;
import com.bririra.R;
import com.bririra.data.ORM;
import com.bririra.data.model.CallerModel;
import com.bririra.data.model.CardModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.view.BubbleNavView;
import com.bririra.ui.view.SVGView;
import com.bririra.ui.view.UrlImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCardFragment extends Fragment {

	private UrlImage mLogo;
    private BubbleNavView mBubbles;
    private ViewPager mBarcodePager;
    private BarcodePagerAdapter mBarcodeAdapter;
	private View mRootView;
    private CallerModel mCaller;
    private List<CardModel> mCards;

    private static final String TAG = "MyCardFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before any view exists. onCreateView and the adapter read these fields without
        // reloading them.
        mCaller = ORM.Caller.findById(1L);
        mCards = ORM.Card.getAll();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_mycard, container, false);
		mLogo = (UrlImage)mRootView.findViewById(R.id.img_location);
        mBarcodePager = (ViewPager)mRootView.findViewById(R.id.barcodepager);
        mBubbles = (BubbleNavView)mRootView.findViewById(R.id.mycard_bubbles);

        mLogo.setImageUrl(Config.instance().BASE_URL + mCaller.loginLogo + ".png", VolleyManager.instance().getImageLoader());

        // The adapter's constructor sizes mBubbles, so it must be built after mBubbles is looked
        // up above.
        mBarcodeAdapter = new BarcodePagerAdapter();
        mBarcodePager.setAdapter(mBarcodeAdapter);
        mBarcodePager.setOnPageChangeListener(mBarcodeAdapter);

        // There is no break, so if several cards are flagged primary the last one wins. With none
        // flagged, the pager stays on page 0.
        for (int i = 0; i < mCards.size(); i++) {
            if (mCards.get(i).primaryCard) {
                mBarcodePager.setCurrentItem(i, false);
            }
        }

		return mRootView;
	}

    private class BarcodePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        /**
         * Caches pages by position. instantiateItem reuses a cached page and destroyItem drops it,
         * so the map holds only the pages the pager currently keeps.
         */
        private Map<Integer, View> mViews;

        public BarcodePagerAdapter() {
            mViews = new HashMap<Integer, View>();
            mBubbles.setCount(mCards.size());
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // A cached page is returned as it is, without being added to the container again.
            if (mViews.containsKey(position)) {
                return mViews.get(position);
            }

            View barcodeView = getActivity().getLayoutInflater().inflate(R.layout.fragment_barcode, null);
            // The page and its clip both carry the card's primary key as a tag. The clip listener
            // reads it back to find the card and to match pages.
            barcodeView.setTag(mCards.get(position).getPrimaryKey());
            ImageView barcodeImage = (ImageView)barcodeView.findViewById(R.id.img_barcode);
            TextView barcodeText = (TextView)barcodeView.findViewById(R.id.txt_barcode);
            TextView cardName = (TextView)barcodeView.findViewById(R.id.txt_card_name);
            SVGView clip = (SVGView)barcodeView.findViewById(R.id.svg_clip);
            clip.setTag(mCards.get(position).getPrimaryKey());
            try {
                // The value is "41" followed by the key, for example key 123 gives "41123", drawn
                // at 800x240. A WriterException is only logged and leaves the image empty.
                Bitmap bmp = ORM.Card.encodeAsBitmap(String.format("41%s", mCards.get(position).getPrimaryKey()), BarcodeFormat.CODE_128, 800, 240);
                if (bmp != null) {
                    barcodeImage.setImageBitmap(bmp);
                }
            } catch (WriterException err) {
                Log.e(TAG, (err != null) ? err.getMessage() : "Unknown exception");
            }
            barcodeText.setText(String.format("41%s", mCards.get(position).getPrimaryKey()));
            cardName.setText(mCards.get(position).cardNickname);
            // On the primary page the clip uses the theme colour and ignores taps. Other pages get
            // a grey, clickable clip.
            if (mCards.get(position).primaryCard) {
                clip.setClickable(false);
                clip.setSVGFile("clip_solid", ThemeHelper.getColor());
                cardName.setTextColor(Color.parseColor(ThemeHelper.getColor()));
            } else {
                clip.setClickable(true);
                clip.setOnClickListener(getClipListener());
                // Integer.toHexString(Color.LTGRAY) gives "ffcccccc", so the colour string is
                // "#ffcccccc" with the alpha first.
                clip.setSVGFile("clip_solid", "#" + Integer.toHexString(Color.LTGRAY));
                cardName.setTextColor(Color.DKGRAY);
            }
            container.addView(barcodeView);
            mViews.put(position, barcodeView);
            return barcodeView;
        }

        private View.OnClickListener getClipListener() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long cardPk = (Long)view.getTag();

                    // refresh interface
                    for (Map.Entry<Integer, View> kvp : mViews.entrySet()) {
                        // Only cached pages are restyled here. Pages built later take their style
                        // from the saved primaryCard flag.
                        View page = kvp.getValue();
                        SVGView clip = (SVGView)page.findViewById(R.id.svg_clip);
                        TextView cardName = (TextView)page.findViewById(R.id.txt_card_name);
                        if (((Long)page.getTag()).longValue() == cardPk) {
                            clip.setClickable(false);
                            clip.setSVGFile("clip_solid", ThemeHelper.getColor());
                            cardName.setTextColor(Color.parseColor(ThemeHelper.getColor()));
                        } else {
                            clip.setClickable(true);
                            // Each non-primary clip gets a fresh listener so it can be tapped
                            // again later.
                            clip.setOnClickListener(getClipListener());
                            clip.setSVGFile("clip_solid", "#" + Integer.toHexString(Color.LTGRAY));
                            cardName.setTextColor(Color.DKGRAY);
                        }
                    }

                    // save all cards, one should be primary
                    CardModel card = null;
                    // Every card is saved, and the primary flag is set only on the card whose key
                    // matches the tapped clip.
                    for (CardModel model : mCards) {
                        if (model.getPrimaryKey() == cardPk) {
                            card = model;
                            model.primaryCard = true;
                        } else {
                            model.primaryCard = false;
                        }
                        ORM.Card.save(model);
                    }
                    // tell the server this card is now the primary one
                    if (card != null) {
                        SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
                        // A missing user id falls back to 0, which gives an endpoint like
                        // /user/0/card/123.
                        long userId = prefs.getLong("user_id", 0);
                        String endPoint = String.format("/user/%s/card/%s", userId, card.getPrimaryKey());
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("is_primary", "Y");

                        // Sends is_primary=Y by PUT. Both listeners are null, so the reply and any
                        // error are not observed.
                        APIRequest request = new APIRequest(APIRequest.Method.PUT,
                                endPoint,
                                params, null, null);
                        VolleyManager.instance().dispatch(request);
                    }
                   //now pop up an AlertDialog
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Alert");
                    alert.setMessage("eCoupons will now be clipped to this card. Previously clipped eCoupons do not transfer between cards.");
                    alert.setPositiveButton("Ok", null);
                    alert.show();
                }
            };
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (mViews.containsKey(position)) {
                // Removing the entry lets the next instantiateItem for this position build a fresh
                // page.
                mViews.remove(position);
            }
            container.removeView((View) object);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Position plus the fraction gives a continuous offset; for example halfway from page
            // 1 to page 2 gives 1.5.
            mBubbles.setOffset(position + positionOffset);
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public int getCount() {
            return mCards.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so an identity check is enough.
            return view == object;
        }
    }
}
