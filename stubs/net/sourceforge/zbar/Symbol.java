// Stand-in for net.sourceforge.zbar.Symbol (ZBar Android SDK, a native library served by no
// registry here): one decoded barcode, its text and its symbology (zbar's numbers).
package net.sourceforge.zbar;

public class Symbol {
    public static final int NONE = 0;
    public static final int EAN13 = 13;

    private final int mType;
    private final String mData;

    Symbol(int type, String data) {
        mType = type;
        mData = data;
    }

    public int getType() {
        return mType;
    }

    public String getData() {
        return mData;
    }
}
