/*
 * Serializable holder for one recommendation entry: a referring package name, an image URL, a
 * target package name, display text and an image version id. All five fields are plain strings
 * with matching getters and setters, and nothing here checks or changes their values. Entries can
 * be built empty and filled through setters, or built in one call with the five-argument
 * constructor.
 */
package com.brivanix.photo.vault.photovault.recommend;

import java.io.Serializable;

public class RecommendEntity implements Serializable{
    private String ref_package_name;
    private String image_url;
    private String package_name;
    private String text;
    private String image_version_id;

    /**
     * Leaves all five fields null until their setters are called.
     */
    public RecommendEntity(){
    }
    /**
     * Arguments are assigned in declaration order: referring package, image URL, package, text,
     * image version id.
     */
    public RecommendEntity(String ref_package_name, String image_url, String package_name, String text, String image_version_id) {
        this.ref_package_name = ref_package_name;
        this.image_url = image_url;
        this.package_name = package_name;
        this.text = text;
        this.image_version_id = image_version_id;
    }

    public String getRef_package_name() {
        return ref_package_name;
    }

    public void setRef_package_name(String ref_package_name) {
        this.ref_package_name = ref_package_name;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImage_version_id() {
        return image_version_id;
    }

    public void setImage_version_id(String image_version_id) {
        this.image_version_id = image_version_id;
    }

    @Override
    public String toString() {
        // Prints all five fields, including ones that are null.
        return "RecommendEntity{" +
                "ref_package_name='" + ref_package_name + '\'' +
                ", image_url='" + image_url + '\'' +
                ", package_name='" + package_name + '\'' +
                ", text='" + text + '\'' +
                ", image_version_id='" + image_version_id + '\'' +
                '}';
    }
}
