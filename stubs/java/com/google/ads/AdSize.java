// Stand-in for the ad service's SDK (no ad network here): a banner's size in dp; 0 fills the width.
package com.google.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(0, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
