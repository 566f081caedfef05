/*
 * Wraps a list of photo strings behind a single getter.
 */
package com.solvator.petmatchapp.model;

import java.util.List;

public class GalleryPhotos {
    private List<String> photos;

    public List<String> getPhotos() {
        return photos;
    }
}
