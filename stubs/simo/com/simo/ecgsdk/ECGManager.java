// Stand-in for Simo's ECG SDK (not served by any registry): only the members this project calls.
package com.simo.ecgsdk;

import android.content.Context;
import kotlin.Pair;

/**
 * The stand-in has none of the vendor's signal processing: continueProcess hands the samples back
 * unfiltered, and diagnose gives no result (an empty array).
 */
public final class ECGManager {
    private static final ECGManager INSTANCE = new ECGManager();

    private ECGManager() {
    }

    public static ECGManager shared() {
        return INSTANCE;
    }

    public void register(Context context, String authKey, ECGDelegate delegate) {
    }

    public void resetBuffer() {
    }

    public Pair<double[], Integer> continueProcess(double[] samples, double sampleRate) {
        return new Pair<>(samples.clone(), 0);
    }

    public double[][] diagnose(double[] samples, double sampleRate) {
        return new double[0][];
    }
}
