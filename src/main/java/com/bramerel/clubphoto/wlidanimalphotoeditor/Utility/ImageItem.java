/*
 * Mutable album entry that pairs a file path with a selection flag, which the adapter reads to
 * show or hide its mark; the two start as null and false.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.Utility;

/**
 * A saved image in the album and whether it is selected.
 */
public class ImageItem {
    private String path;
    private boolean selected;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
