/*
 * Describes one matched pet photo: an id, image and thumbnail URLs, a page URL, title and
 * description, two separate distance values, location fields (postal code, country, region,
 * locality), pet details (name, id, gender, age) and a source string. The class declares only
 * getters, so nothing in it assigns a field; unset strings read null and unset distances 0.0. Each
 * getter returns its field unchanged.
 */
package com.solvator.petmatchapp.model;

public class ResultPhoto implements Cloneable {

    private String id;
    private double localDistance;
    private String url;
    private String thumbUrl;
    private String title;
    private double distance;
    private String description;
    private String pageUrl;

    private String postalCode;
    private String petName;
    private String petId;
    private String countryCode;
    private String regionCode;
    private String locality;

    private String source;
    private String petGender;
    private String petAge;


    public String getId() {
        return id;
    }

    public double getLocalDistance() {
        return localDistance;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getTitle() {
        return title;
    }

    public double getDistance() {
        return distance;
    }

    public String getDescription() {
        return description;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPetName() {
        return petName;
    }

    public String getPetId() {
        return petId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getLocality() {
        return locality;
    }

    public String getSource() {
        return source;
    }

    public String getPetGender() {
        return petGender;
    }

    public String getPetAge() {
        return petAge;
    }
}
