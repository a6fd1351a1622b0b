/*
 * Stand-in for ZBar's Java binding (net.sourceforge.zbar), which is served for Android only. Just the
 * members the SDK calls; the decoding is handed on to ZXing (see ImageScanner).
 */
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
