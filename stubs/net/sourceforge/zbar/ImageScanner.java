// Stand-in for net.sourceforge.zbar.ImageScanner (ZBar Android SDK, a native library served by no
// registry here): decodes a "Y800" frame with ZXing (com.google.zxing:core) and reports what it
// finds. Like zbar, a UPC-A code is reported as EAN-13 (a leading 0); other codes are reported with
// type NONE. The settings have no counterpart: ZXing picks its own scan lines, and every symbology
// stays enabled (the app turns them off only for a SCAN_MODES extra that it never puts).
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

    private final MultiFormatReader mReader = new MultiFormatReader();
    private List<Symbol> mResults = new ArrayList<Symbol>();

    public ImageScanner() {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // zbar scans both columns and rows, so a barcode held across the frame is found too
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader.setHints(hints);
    }

    public void setConfig(int symbology, int config, int value) {
    }

    /** Returns the number of barcodes found (0 or 1), which getResults then holds. */
    public int scanImage(Image image) {
        mResults = new ArrayList<Symbol>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            boolean upcA = result.getBarcodeFormat() == BarcodeFormat.UPC_A;
            int type = upcA || result.getBarcodeFormat() == BarcodeFormat.EAN_13 ? Symbol.EAN13 : Symbol.NONE;
            mResults.add(new Symbol(type, upcA ? "0" + result.getText() : result.getText()));
        } catch (ReaderException e) {
            // nothing found in this frame
        } finally {
            mReader.reset();
        }
        return mResults.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(mResults);
    }
}
