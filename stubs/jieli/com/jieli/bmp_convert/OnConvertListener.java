// Stand-in for Jieli's watch SDK (not served by any registry): only the members this project calls.
package com.jieli.bmp_convert;

public interface OnConvertListener {
    void onStart(String inPath);

    void onStop(boolean result, String outPath);
}
