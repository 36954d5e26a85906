// Stand-in for Simo's ECG SDK (not served by any registry): only the members this project calls.
package com.simo.ecgsdk;

public enum ECGDelegate {
    auto
}
