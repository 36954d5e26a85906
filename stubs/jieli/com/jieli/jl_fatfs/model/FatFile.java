// Stand-in for Jieli's watch SDK (not served by any registry): only the members this project calls.
package com.jieli.jl_fatfs.model;

public class FatFile {
    private String path;
    private String name;
    private boolean file;

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isFile() {
        return file;
    }
}
