// Stand-in for Jieli's watch SDK (not served by any registry): only the members this project calls.
package com.jieli.jl_fatfs.interfaces;

public interface OnFatFileProgressListener {
    void onStart(String filePath);

    void onProgress(float progress);

    void onStop(int result);
}
