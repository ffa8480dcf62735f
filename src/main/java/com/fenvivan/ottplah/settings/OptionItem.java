package com.fenvivan.ottplah.settings;

/**
 * One choice of the options list: the value stored when it is picked, a title, an optional
 * description and a view type that picks the layout in OptionsAdapter.
 */
public class OptionItem {
    private final int value;
    private final String title;
    /**
     * Null when built with the three-argument constructor.
     */
    private String description;
    /**
     * 0 is the one-row layout, 1 the two-row layout with a description.
     */
    private final int viewType;

    public OptionItem(int value, String title, int viewType) {
        this.value = value;
        this.title = title;
        this.viewType = viewType;
    }

    public OptionItem(int value, String title, String description, int viewType) {
        this.value = value;
        this.title = title;
        this.description = description;
        this.viewType = viewType;
    }

    int getValue() {
        return value;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    int getViewType() {
        return viewType;
    }
}
