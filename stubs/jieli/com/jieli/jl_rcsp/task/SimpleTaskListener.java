// Stand-in for Jieli's watch SDK (not served by any registry): only the members this project calls.
package com.jieli.jl_rcsp.task;

public class SimpleTaskListener {
    public void onBegin() {
    }

    public void onProgress(int progress) {
    }

    public void onCancel(int code) {
    }

    public void onError(int code, String message) {
    }

    public void onFinish() {
    }
}
