// Stand-in for the myTarget SDK (not served): the content of a loaded native ad (none is ever loaded).
package com.my.target.nativeads.banners;

public class NativePromoBanner {
    private final String title;

    public NativePromoBanner(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
