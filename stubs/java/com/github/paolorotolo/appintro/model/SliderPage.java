// Stand-in for AppIntro's model.SliderPage (absent from appintro 4.1.0): the page data the app's
// IntroActivity fills and IntroFragment reads; only the image drawable is used.
package com.github.paolorotolo.appintro.model;

public class SliderPage {

    private int imageDrawable;

    public int getImageDrawable() {
        return imageDrawable;
    }

    public void setImageDrawable(int imageDrawable) {
        this.imageDrawable = imageDrawable;
    }
}
