// Stand-in for Jieli's watch SDK (not served by any registry): only the members this project calls.
package com.jieli.jl_rcsp.task.contacts;

public class DeviceContacts {
    private final short index;
    private final String name;
    private final String number;

    public DeviceContacts(short index, String name, String number) {
        this.index = index;
        this.name = name;
        this.number = number;
    }
}
