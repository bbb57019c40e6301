// Stand-in for the marker left where an ad was loaded (gallery/ImageActivity, gallery/AlbumActivity):
// it loads no ad and does nothing.
package com;

public class PinkiePie {
    public static void DianePie() {
    }
}
