// Stand-in for Jieli's watch SDK (not served by any registry): only the members this project calls.
package com.jieli.bmp_convert;

/** The stand-in has no converter: every conversion reports failure. */
public class BmpConvert {
    public void bitmapConvert(int type, String inPath, String outPath, OnConvertListener listener) {
        if (listener == null) return;
        listener.onStart(inPath);
        listener.onStop(false, null);
    }

    public void release() {
    }
}
