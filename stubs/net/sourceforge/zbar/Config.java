// Stand-in for net.sourceforge.zbar.Config (ZBar Android SDK, a native library served by no
// registry here): the scanner settings the app uses.
package net.sourceforge.zbar;

public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
