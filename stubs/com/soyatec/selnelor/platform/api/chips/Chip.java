// Stand-in for the device platform (com.soyatec.selnelor.platform.api), which is the maker's and not available here.
package com.soyatec.selnelor.platform.api.chips;

/**
 * A chip of the device platform, known by its name (e.g. Hi3798MV200).
 */
public class Chip {

    private final String name;

    public Chip(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
