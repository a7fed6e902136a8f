// Stand-in for net.sourceforge.zbar.ImageScanner (ZBar Android SDK, a native library served by no
// registry here): decodes a "Y800" frame with ZXing (com.google.zxing:core) and reports what it
// finds with zbar's symbol types. Like zbar, a UPC-A code is reported as EAN-13 (a leading 0).
// The density settings have no counterpart (ZXing picks its own scan lines); ENABLE limits the
// symbologies reported.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageScanner {

    private final MultiFormatReader mReader = new MultiFormatReader();
    private boolean mAllEnabled = true;
    private final Set<Integer> mEnabled = new HashSet<Integer>();
    private List<Symbol> mResults = new ArrayList<Symbol>();

    public ImageScanner() {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // zbar scans both columns and rows, so a barcode held across the frame is found too
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader.setHints(hints);
    }

    public void setConfig(int symbology, int config, int value) {
        if (config != Config.ENABLE) {
            return;
        }
        if (symbology == Symbol.NONE) {
            mAllEnabled = value != 0;
            mEnabled.clear();
        } else if (value != 0) {
            mEnabled.add(symbology);
        } else {
            mEnabled.remove(symbology);
        }
    }

    /** Returns the number of barcodes found (0 or 1), which getResults then holds. */
    public int scanImage(Image image) {
        mResults = new ArrayList<Symbol>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            int type = toSymbolType(result);
            String data = result.getText();
            if (result.getBarcodeFormat() == com.google.zxing.BarcodeFormat.UPC_A) {
                data = "0" + data;
            }
            if (mAllEnabled || mEnabled.contains(type)) {
                mResults.add(new Symbol(type, data));
            }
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

    private static int toSymbolType(Result result) {
        switch (result.getBarcodeFormat()) {
            case EAN_8: return Symbol.EAN8;
            case UPC_E: return Symbol.UPCE;
            case UPC_A:
            case EAN_13: return Symbol.EAN13;
            case ITF: return Symbol.I25;
            case RSS_14: return Symbol.DATABAR;
            case RSS_EXPANDED: return Symbol.DATABAR_EXP;
            case CODABAR: return Symbol.CODABAR;
            case CODE_39: return Symbol.CODE39;
            case PDF_417: return Symbol.PDF417;
            case QR_CODE: return Symbol.QRCODE;
            case CODE_93: return Symbol.CODE93;
            case CODE_128: return Symbol.CODE128;
            default: return Symbol.NONE;
        }
    }
}
