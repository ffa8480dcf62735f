package com.fenvivan.ottplah.adapter;

/**
 * Holder for four text values. Each starts as an empty string, never null, until a setter stores
 * some other value.
 */
public class TextFields {
    private String title;
    private String subtitle;
    private String url;
    private String logoUrl;

    public TextFields() {
        title = "";
        subtitle = "";
        url = "";
        logoUrl = "";
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
