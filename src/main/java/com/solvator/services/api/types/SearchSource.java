/*
 * Maps four search source constants to lowercase string labels, converting both ways through
 * toString and parse.
 */
package com.solvator.services.api.types;

public enum SearchSource {
    ALBUM("album"), GALLERY("gallery"), WEB("web"), CAMERA("camera");

    private String val;

    private SearchSource(String val) {
        this.val = val;
    }

    /**
     * Compares against each constant's label, so matching is case-sensitive; null or unmatched
     * input returns null.
     */
    public static SearchSource parse(String val) {
        for (SearchSource s : SearchSource.values()) {
            if (s.toString().equals(val))
                return s;
        }
        return null;
    }

    public String toString() {
        return val;
    }
}
