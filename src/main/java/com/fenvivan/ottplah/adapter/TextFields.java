/*
 * Plain mutable holder for four strings: a playlist source, a name, a source and a group name.
 * Each starts empty and changes only through its setter.
 */
package com.fenvivan.ottplah.adapter;

public class TextFields {
    private String playlistSource;
    private String name;
    private String source;
    private String groupName;

    /**
     * Starting every field at "" means getters return non-null until a setter is given null.
     */
    public TextFields() {
        playlistSource = "";
        name = "";
        source = "";
        groupName = "";
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlaylistSource() {
        return playlistSource;
    }

    public void setPlaylistSource(String playlistSource) {
        this.playlistSource = playlistSource;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
