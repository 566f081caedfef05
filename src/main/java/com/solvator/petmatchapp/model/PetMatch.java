/*
 * Shares the current search's id, matched photos and image bytes through static fields for the
 * whole process. Each setter overwrites the stored reference, and each getter returns it as
 * stored, so it reads null until set and keeps its value until replaced.
 */
package com.solvator.petmatchapp.model;

import java.util.List;

public class PetMatch {

    private static List<ResultPhoto> matches;
    private static String currentSearchId;
    private static byte[] currentSearchImage;

    public static void setCurrentSearchId(String searchId) {
        currentSearchId = searchId;
    }

    public static void setCurrentMatches(List<ResultPhoto> searchResult) {
        matches = searchResult;
    }

    public static void updateCurrentSearchImage(byte[] image) {
        currentSearchImage = image;
    }

    public static List<ResultPhoto> getCurrentMatches() {
        return matches;
    }

    public static String getCurrentSearchId() {
        return currentSearchId;
    }

    public static byte[] getCurrentSearchImage() {
        return currentSearchImage;
    }
}
