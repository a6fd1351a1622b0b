/*
 * Static helpers for the SDK's capture flow: whitespace trimming, file copying and clearing,
 * gallery registration, timestamps and barcode reading. readBarcode is the main path. It loads an
 * image with OpenCV, crops each BC(...) region listed in the session's capturedef and writes each
 * crop to a temporary JPEG. It then passes that file to scanBarcode, which decodes it with ZBar
 * and retries on thresholded, downscaled grayscale copies when nothing is found. Results are
 * merged with the session param's splitSign, so SdkSession must hold a param before readBarcode
 * runs.
 */
package com.renlaria.digiformsdk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class Utils {
    private static final String TAG = "RenlariaApi";

    /**
     * Removes only leading whitespace, so "  a b " becomes "a b ".
     */
    static public String Ltrim(String s) {
        return s.replaceAll("^\\s+", "");
    }

    /**
     * Removes only trailing whitespace, so "  a b " becomes "  a b".
     */
    static public String Rtrimt(String s) {
        return s.replaceAll("\\s+$", "");
    }

    /**
     * Inserts a MediaStore row that points at filePath through the DATA column, stamped with the
     * current time and recorded as image/jpeg whatever the file holds.
     */
    static public void addImageToGallery(final String filePath, final Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, filePath);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Copies in to out in 1 KB chunks, creating or overwriting out. Every exception, including a
     * missing source, is swallowed, so the caller is never told that a copy failed or stopped
     * partway.
     */
    static public void copyFile(File in, File out) {
        try (InputStream is = new FileInputStream(in);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[1024];
            int read;
            while((read = is.read(buffer)) > 0){
                os.write(buffer, 0, read);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies assets/tessdata/<lang>.traineddata to fullPath + lang + ".traineddata", and skips the
     * copy when that target already exists. fullPath is joined without a separator, so it must end
     * with one: "/x/tess/" and "eng" give "/x/tess/eng.traineddata".
     */
    static public void copyLangFile(Context currentContext, String fullPath, String lang) {
        try {
            String fullfilePath = fullPath + lang + ".traineddata";
            if( ! new File(fullfilePath).exists() ) {
                try (InputStream in = currentContext.getAssets().open("tessdata/" + lang + ".traineddata");
                     OutputStream out = new FileOutputStream(fullfilePath)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                }
            }
        } catch (FileNotFoundException e) {
            // Failures are printed and not rethrown, so the caller cannot tell whether the file is
            // in place.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the entries directly inside folder. File.delete does not recurse, so a non-empty
     * subdirectory stays, and failed deletes go unreported. A path that is not a directory is
     * ignored.
     */
    static public void deleteFiles(String folder) {

        File file = new File(folder);

        if (file != null && file.isDirectory()) {

            File[] flist = file.listFiles();

            // listFiles returns null on an I/O error; nothing is deleted then.
            if (flist != null) {

                for (final File f : flist) {

                    f.delete();
                }
            }
        }
    }

    /**
     * Runs from four-digit year down to seconds with an underscore between date and time, so
     * strings built from it sort chronologically.
     */
    public static final String DATE_FORMAT_NOW = "yyyyMMdd_HHmmss";
    /**
     * A new SimpleDateFormat is made on each call, so no formatter state is shared between
     * threads.
     */
    static public String now() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());
    }

    /**
     * allValues gathers each distinct value decoded from any region. primaryValues keeps only
     * values from mode 1 or 3 regions. Both are joined with the session splitSign. needsReview
     * becomes true once any mode 1 or 3 region is scanned, whether or not it decodes.
     */
    static public class BarcodeResult{
        public boolean needsReview = false;
        public String allValues = "";
        public String primaryValues = "";
    }
    static public BarcodeResult readBarcode(String imagePath){
        // An unreadable path gives an empty Mat of width 0, which fails the size check below, so
        // an empty BarcodeResult is returned.
        Mat srcimage = Imgcodecs.imread(imagePath);
        int w = srcimage.width();
        int h = srcimage.height();
        BarcodeResult result = new BarcodeResult();

        // Only images larger than 100 px in both directions are searched. capturedef is
        // upper-cased, so "bc(" matches as well.
        if (SdkSession.getInstance().getParam().capturedef.toUpperCase().contains("BC(") && w > 100 && h > 100) {

            String captureBar = SdkSession.getInstance().getParam().capturedef.toUpperCase();
            int index = 0;
            // Each BC(left,top,right,bottom,mode) entry defines a barcode region;
            // modes 0 and 1 give coordinates in percent, other modes in per mille
            while(captureBar.contains("BC(")){
                // Numbers the temporary crop files from 1, so each region in one call gets its own
                // file name.
                index ++;
                // Takes the text from the next BC( onward, reads the coordinates up to the first
                // ")", and keeps the remainder for the next pass. For "BC(0,0,50,20,1)
                // BC(10,10,90,90,2)" the first pass reads "0,0,50,20,1" and leaves
                // "BC(10,10,90,90,2)".
                String tempcapdef = captureBar.substring(captureBar.indexOf("BC("), captureBar.length()).trim();
                String coordinates = tempcapdef.substring(tempcapdef.indexOf("BC(") + 3, tempcapdef.indexOf(")"));
                captureBar = tempcapdef.substring(tempcapdef.indexOf(")") + 1, tempcapdef.length()).trim();

                // Peels off five integers in the order left, top, right, bottom, mode, one comma
                // at a time. Integer.valueOf rejects surrounding spaces, so the entries must have
                // none.
                Integer ibLeft = Integer.valueOf( coordinates.substring(0, coordinates.indexOf(",")));
                coordinates = coordinates.substring(coordinates.indexOf(",")+1, coordinates.length());
                Integer ibTop = Integer.valueOf( coordinates.substring(0, coordinates.indexOf(",")));
                coordinates = coordinates.substring(coordinates.indexOf(",")+1, coordinates.length());
                Integer ibRight = Integer.valueOf( coordinates.substring(0, coordinates.indexOf(",")));
                coordinates = coordinates.substring(coordinates.indexOf(",")+1, coordinates.length());
                Integer ibBottom = Integer.valueOf( coordinates.substring(0, coordinates.indexOf(",")));
                coordinates = coordinates.substring(coordinates.indexOf(",")+1, coordinates.length());
                Integer iBarmode = Integer.valueOf(coordinates);

                int iLeft;
                int iTop;
                int iRight;
                int iBottom;
                // Example: on a 2000 px wide image, left 25 in mode 1 gives 500, and left 250 in
                // mode 2 also gives 500.
                if(iBarmode == 0 || iBarmode == 1) {
                    iLeft = (int)Math.round(w *  (ibLeft/100.0));
                    iTop = (int)Math.round(h *   (ibTop/100.0));
                    iRight = (int)Math.round(w *  (ibRight/100.0));
                    iBottom = (int)Math.round(h *  (ibBottom/100.0));
                }else{
                    iLeft = (int)Math.round(w *  (ibLeft/1000.0));
                    iTop = (int)Math.round(h *   (ibTop/1000.0));
                    iRight = (int)Math.round(w *  (ibRight/1000.0));
                    iBottom = (int)Math.round(h *  (ibBottom/1000.0));
                }
                String barcodeValue = "";

                // Rect takes x, y, width and height, so right must exceed left, bottom must exceed
                // top and the box must lie inside the image for the sub-Mat to be valid. The crop
                // shares pixels with srcimage and does not copy them.
                Rect roi = new Rect(iLeft, iTop, iRight - iLeft, iBottom - iTop);
                Mat roiimage = new Mat(srcimage, roi);

                // JPEG quality 30 keeps temporary crops small, and the same params serve every
                // write for this region.
                ArrayList<Integer> compression_params = new ArrayList<Integer>();
                compression_params.add(Imgcodecs.IMWRITE_JPEG_QUALITY);
                compression_params.add(30);
                MatOfInt mParam = new MatOfInt();
                mParam.fromList(compression_params);

                // Crops pass through files because scanBarcode reads from a path. mkdirs does
                // nothing when the folder already exists.
                String tempDir = Environment.getExternalStorageDirectory().getPath() + "/RenlariaSDK/temp/";
                new File(tempDir).mkdirs();
                String tempFile = tempDir + "barcode_" + index + ".jpg";
                Imgcodecs.imwrite(tempFile, roiimage, mParam);
                // 100 and 1000 are accepted separately for each side, so right 100 with bottom
                // 1000 also counts as the whole page.
                if(ibLeft == 0 && ibTop == 0 && (ibRight == 100 || ibRight == 1000)  && (ibBottom == 100 || ibBottom == 1000) )
                {
                    //ako je full dokument zovi resizeimage
                    RenlariaSDK.resizeImage(tempFile, tempFile, 1240, 1754);
                }
                barcodeValue = Utils.scanBarcode(tempFile);
                // The fallback chain stops at the first successful decode: a grayscale adaptive
                // threshold at full size, then at 0.75, 0.5 and 0.25 scale, each overwriting the
                // same temp file. The block size of 55 meets adaptiveThreshold's need for an odd
                // value greater than 1.
                if(barcodeValue.isEmpty()){
                    //adaptive tresholding
                    Mat grayimage = new Mat();
                    Imgproc.cvtColor(roiimage, grayimage, Imgproc.COLOR_RGB2GRAY);
                    int blocksize = 55;
                    double C = 7;
                    Imgproc.adaptiveThreshold(grayimage, grayimage, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, blocksize, C);
                    Imgcodecs.imwrite(tempFile, grayimage, mParam);
                    barcodeValue = Utils.scanBarcode(tempFile);
                    if(barcodeValue.isEmpty()){
                        // Each step resizes roiimage itself rather than the previous result, so
                        // the scales do not compound.
                        Imgproc.resize(roiimage, grayimage, new Size(), 0.75, 0.75, Imgproc.INTER_NEAREST);
                        Imgproc.cvtColor(grayimage, grayimage, Imgproc.COLOR_RGB2GRAY);
                        Imgproc.adaptiveThreshold(grayimage, grayimage, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, blocksize, C);
                        Imgcodecs.imwrite(tempFile, grayimage, mParam);
                        barcodeValue = Utils.scanBarcode(tempFile);
                        if(barcodeValue.isEmpty()){
                            Imgproc.resize(roiimage, grayimage, new Size(), 0.5, 0.5, Imgproc.INTER_NEAREST);
                            Imgproc.cvtColor(grayimage, grayimage, Imgproc.COLOR_RGB2GRAY);
                            Imgproc.adaptiveThreshold(grayimage, grayimage, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, blocksize, C);
                            Imgcodecs.imwrite(tempFile, grayimage, mParam);
                            barcodeValue = Utils.scanBarcode(tempFile);
                            if(barcodeValue.isEmpty()){
                                Imgproc.resize(roiimage, grayimage, new Size(), 0.25, 0.25, Imgproc.INTER_NEAREST);
                                Imgproc.cvtColor(grayimage, grayimage, Imgproc.COLOR_RGB2GRAY);
                                Imgproc.adaptiveThreshold(grayimage, grayimage, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, blocksize, C);
                                Imgcodecs.imwrite(tempFile, grayimage, mParam);
                                barcodeValue = Utils.scanBarcode(tempFile);
                            }
                        }
                    }
                    // Released only here, because grayimage exists only in the fallback branch.
                    grayimage.release();
                }
                roiimage.release();
                mParam.release();
                // The crop file is removed after the last attempt whatever the outcome.
                new File(tempFile).delete();
                if (barcodeValue.length() > 0) {
                    Log.i(TAG, barcodeValue);
                    //if some of barcodes matches
                    if (result.allValues.length() > 0) {
                        // A value is skipped when it already appears anywhere in allValues as a
                        // substring, so with 41234 present, 123 is not appended.
                        if (result.allValues.indexOf(barcodeValue) == -1) {
                            result.allValues = result.allValues + SdkSession.getInstance().getParam().splitSign + barcodeValue;
                        }
                    } else {
                        result.allValues = barcodeValue;
                    }

                    if (result.primaryValues.length() > 0) {
                        // Only mode 1 or 3 regions feed primaryValues and set needsReview; modes 0
                        // and 2 add to allValues alone.
                        if(result.primaryValues.indexOf(barcodeValue) == -1 && (iBarmode == 1 || iBarmode == 3)) {
                            result.primaryValues = result.primaryValues + SdkSession.getInstance().getParam().splitSign + barcodeValue;
                            result.needsReview = true;
                        }
                    } else {
                        if(iBarmode == 1 || iBarmode == 3) {
                            result.primaryValues = barcodeValue;
                            result.needsReview = true;
                        }
                    }
                } else {
                    //da bude skalirano za review
                    if(iBarmode == 1 || iBarmode == 3) {
                        // A mode 1 or 3 region still flags review when it decoded nothing,
                        // although no value is added.
                        result.needsReview = true;
                    }
                }
            }
        }
        // Freed on every path, including when no region was searched.
        srcimage.release();
        return result;
    }

    /**
     * newHeight is taken in dp and converted to pixels by the display density, and the width keeps
     * the aspect ratio. For example, newHeight 100 at density 2.0 on a 1000x500 photo gives h 200
     * and w 400.
     */
    public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight, Context context) {

        final float densityMultiplier = context.getResources().getDisplayMetrics().density;

        int h= (int) (newHeight*densityMultiplier);
        int w= (int) (h * photo.getWidth()/((double) photo.getHeight()));

        return Bitmap.createScaledBitmap(photo, w, h, true);
    }

    /**
     * Returns the data of the first symbol ZBar finds, or an empty string if none is found. The X
     * and Y density of 3 make the scanner sample every third pixel column and row.
     */
    static public String scanBarcode(String imagePath){
        String ret = "";

        ImageScanner scanner = new ImageScanner();

        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);
        //note image size
        Bitmap b = BitmapFactory.decodeFile(imagePath);
        int w = b.getWidth();
        int h = b.getHeight();
        // Holds w*h ints at once, 4 bytes each; a 1240x1754 page needs about 8.7 MB.
        int[] pixels = new int[w * h];
        b.getPixels(pixels, 0, w, 0, 0, w, h);
        // ARGB ints are loaded as RGB4 and converted to Y800 grayscale, the format scanImage
        // reads.
        Image barcode = new Image(w, h, "RGB4");
        barcode.setData(pixels);
        // scanImage returns the number of symbols found. When there are several, only the first
        // iterated one is kept.
        int result = scanner.scanImage(barcode.convert("Y800"));
        if (result != 0) {
            SymbolSet syms = scanner.getResults();
            for (Symbol sym : syms) {
                ret = sym.getData();
                break;
            }
        }
        return ret;
    }

    /**
     * For content URIs the resolver supplies the type. Otherwise the type is looked up from the
     * URL's file extension, and an unknown extension yields null. Unlike the other helpers, this
     * is an instance method.
     */
    public String getMimeType(ContentResolver contentResolver, Uri uri) {

        String mimetype = "";

        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {

            mimetype = contentResolver.getType(uri);
        } else {

            String file_extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

            mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file_extension.toLowerCase());
        }

        return mimetype;
    }
}
