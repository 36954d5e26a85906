// Stand-in for Jieli's watch SDK (not served by any registry): only the members this project calls.
package com.jieli.jl_rcsp.task.contacts;

import android.content.Context;
import com.jieli.jl_rcsp.impl.WatchOpImpl;
import com.jieli.jl_rcsp.task.SimpleTaskListener;
import java.util.List;

public class UpdateContactsTask {
    private final WatchOpImpl watchOp;
    private final List<DeviceContacts> contacts;
    private SimpleTaskListener listener;

    public UpdateContactsTask(WatchOpImpl watchOp, Context context, List<DeviceContacts> contacts) {
        this.watchOp = watchOp;
        this.contacts = contacts;
    }

    public void setListener(SimpleTaskListener listener) {
        this.listener = listener;
    }

    /** The stand-in has no watch file system to write the contacts to: the task ends in an error. */
    public void start() {
        if (listener == null) return;
        listener.onBegin();
        listener.onError(WatchOpImpl.ERR_NO_WATCH, "no Jieli watch behind the stand-in");
    }
}
