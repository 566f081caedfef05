/*
 * Holds one search response: its id, a main and a geographic list of ResultPhoto matches, a selfie
 * flag and a face-expression name. Only getters are declared.
 */
package com.solvator.petmatchapp.model;

import java.util.List;

public class SearchResult {

    private String searchId;
    private List<ResultPhoto> photos;
    private List<ResultPhoto> geoPhotos;
    private boolean isSelfie;
    private String faceExpressionName;

    public List<ResultPhoto> getPhotos() {
        return photos;
    }

    public List<ResultPhoto> getGeoPhotos() {
        return geoPhotos;
    }

    public boolean isSelfie() {
        return isSelfie;
    }

    public String getFaceExpressionName() {
        return faceExpressionName;
    }

    public String getSearchId() {
        return searchId;
    }
}
