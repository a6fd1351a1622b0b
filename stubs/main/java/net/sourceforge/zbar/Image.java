/*
 * Stand-in for ZBar's Java binding (net.sourceforge.zbar): an image of packed ARGB pixels ("RGB4")
 * that converts to 8-bit grey ("Y800"), the form the scanner reads.
 */
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    final String format;
    private int[] argb;
    byte[] grey;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(int[] data) {
        argb = data;
    }

    public Image convert(String format) {
        // Only RGB4 to Y800 converts here; any other pair throws, unlike ZBar, which converts many
        // formats.
        if (!"Y800".equals(format) || !"RGB4".equals(this.format))
            throw new UnsupportedOperationException(this.format + " to " + format);
        Image out = new Image(width, height, format);
        out.grey = new byte[width * height];
        for (int i = 0; i < out.grey.length; i++) {
            int p = argb[i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            out.grey[i] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
        }
        return out;
    }
}
