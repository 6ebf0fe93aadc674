package com.welderia.vsgracenoteparser;

import java.util.ArrayList;

/**
 * The programme an airing shows: its title and categories, the first being the main one.
 */
public class VSProgram {
    private final String title;
    /**
     * Stored as given, not copied. The first entry is the main category, and the list may be
     * empty.
     */
    private final ArrayList<VSCategory> categories;

    public VSProgram(String title, ArrayList<VSCategory> categories) {
        this.title = title;
        this.categories = categories;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<VSCategory> getCategories() {
        return categories;
    }
}
