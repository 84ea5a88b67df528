/*
 * Stand-in for the SlideView library (cheekiat.slideview, not served here): only the members this
 * app calls. Told when the thumb of a SlideView has been dragged to the end and released.
 */
package cheekiat.slideview;

public interface OnFinishListener {
    void onFinish();
}
