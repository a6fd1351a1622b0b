/*
 * Stand-in for ZBar's Java binding (net.sourceforge.zbar): scans a "Y800" image with ZXing's readers
 * for the common 1D and 2D formats. ZXing reads every row, so the density settings are accepted and
 * not needed.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

public class ImageScanner {
    private SymbolSet results = new SymbolSet();

    /**
     * Ignored here, unlike ZBar, which applies the setting.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /** Returns how many symbols were found; getResults holds them. */
    public int scanImage(Image image) {
        results = new SymbolSet();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.grey, image.width, image.height,
                0, 0, image.width, image.height, false);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        try {
            // Decodes at most one symbol per scan, unlike ZBar, which can report several.
            results.add(new Symbol(reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
        } catch (NotFoundException e) {
            // no symbol in the image
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
