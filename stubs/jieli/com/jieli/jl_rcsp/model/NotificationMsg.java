// Stand-in for Jieli's watch SDK (not served by any registry): only the members this project calls.
package com.jieli.jl_rcsp.model;

public class NotificationMsg {
    private String appName;
    private int flag;
    private String title;
    private String content;
    private long time;
    private int op;

    public NotificationMsg setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public NotificationMsg setFlag(int flag) {
        this.flag = flag;
        return this;
    }

    public NotificationMsg setTitle(String title) {
        this.title = title;
        return this;
    }

    public NotificationMsg setContent(String content) {
        this.content = content;
        return this;
    }

    public NotificationMsg setTime(long time) {
        this.time = time;
        return this;
    }

    public NotificationMsg setOp(int op) {
        this.op = op;
        return this;
    }
}
