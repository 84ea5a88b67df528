/*
 * Stand-in for the AppIntro library (com.github.appintro, JitPack only, not served here): only the
 * members this app calls. The texts, image and colour of one slide built by AppIntroFragment.
 */
package com.github.appintro.model;

public class SliderPage {

    private String title;
    private String description;
    private int imageDrawable;
    private int backgroundColor;

    public SliderPage() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getImageDrawable() {
        return imageDrawable;
    }

    public void setImageDrawable(int imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
