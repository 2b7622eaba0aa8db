package com.zaltefen.asb;

/**
 * One banner of the home slider: image file, link, and whether the link opens outside the app.
 */
public class DataIklan {
    private String img, url;
    private Boolean url_out;

    public DataIklan(String img, String url, Boolean url_out) {
        this.img = img;
        this.url = url;
        this.url_out = url_out;
    }

    public String getImg() {
        return img;
    }

    public String getUrl() {
        return url;
    }

    public Boolean getUrl_out() {
        return url_out;
    }
}
