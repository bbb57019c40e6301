package com.priviria.gallery;

import java.util.ArrayList;

/**
 * One bucket of device images, named by its BUCKET_DISPLAY_NAME.
 */
public class Album {

    private String albumName;
    private ArrayList<Image> images = new ArrayList<>();

    public Album(String albumName) {
        this.albumName = albumName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public ArrayList<Image> getImages() {
        return images;
    }
}
