/*
 * Holds what parsePlaylist returns: the channel list, group names and EPG URL. The setters store
 * the given list references, and every field is null until its setter is called.
 */
package com.fenvivan.ottplah.epgsetup;

import java.util.List;

class ParsedPlaylist {

    private String epgUrl;
    private List<String> groups;
    private List<M3UItem> channels;

    // Getter Methods

    String getEpgUrl() {
        return epgUrl;
    }

    List<String> getGroups() {
        return groups;
    }

    List<M3UItem> getChannels() {
        return channels;
    }

    // Setter Methods

    void setEpgUrl(String epgUrl) {
        this.epgUrl = epgUrl;
    }

    void setGroups(List<String> groups) {
        this.groups = groups;
    }

    void setChannels(List<M3UItem> channels) {
        this.channels = channels;
    }
}
