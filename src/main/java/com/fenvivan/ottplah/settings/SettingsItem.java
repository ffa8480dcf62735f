/*
 * Holds one settings-list row: a title fixed at creation, an optional description, and a type that
 * SettingsListAdapter maps to one of six layouts.
 */
package com.fenvivan.ottplah.settings;

public class SettingsItem {
    private String description;
    private final String title;
    private int type;

    public SettingsItem(String title, int type) {
        this.title = title;
        this.type = type;
    }

    public SettingsItem(String title, String description, int type) {
        this.title = title;
        this.description = description;
        this.type = type;
    }

    String getDescription() {
        return description;
    }

    String getTitle() {
        return title;
    }

    int getType() {
        return type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(int type) {
        this.type = type;
    }
}
