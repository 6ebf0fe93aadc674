package com.welderia.vsgracenoteparser;

/**
 * A programme category of the EPG; its level-1 name ("News / Info", "Movie", ...) picks the
 * guide colour.
 */
public class VSCategory {
    /**
     * Exactly the string from the EPG answer's categories array.
     */
    private final String ipgCategoryL1;

    public VSCategory(String ipgCategoryL1) {
        this.ipgCategoryL1 = ipgCategoryL1;
    }

    public String getIpgCategoryL1() {
        return ipgCategoryL1;
    }
}
