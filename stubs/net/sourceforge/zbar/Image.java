// Stand-in for net.sourceforge.zbar.Image (ZBar Android SDK, a native library served by no
// registry here): a frame to scan; "Y800" is one byte of grey per pixel, row by row (the first
// plane of a camera's NV21 preview frame).
package net.sourceforge.zbar;

public class Image {

    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
