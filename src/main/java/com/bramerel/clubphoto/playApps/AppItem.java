/*
 * Holds one promoted app: its display name, the link opened on tap, and the icon URL shown in the
 * grid. Gson writes and reads these fields when the list is cached.
 */
package com.bramerel.clubphoto.playApps;

public class AppItem {
    String name;
    String link;
    String iconUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
