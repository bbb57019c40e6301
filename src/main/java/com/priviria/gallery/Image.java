package com.priviria.gallery;

/**
 * One device image of the MediaStore. isSelected is flipped in place by the picker.
 */
public class Image {

    private long id;
    private String name;
    String path;
    private String album;
    public boolean isSelected;

    public Image(long id, String name, String path, String album, boolean isSelected) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.album = album;
        this.isSelected = isSelected;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getAlbum() {
        return album;
    }
}
