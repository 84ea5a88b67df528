/*
 * Stand-in for the SlideView library (cheekiat.slideview, not served here): only the members this
 * app calls. Follows a drag of a SlideView's thumb: the progress (0 to 100) while it moves, the
 * release, and the completion when it was released at the end.
 */
package cheekiat.slideview;

public interface OnChangeListener {
    void onStopChanged();

    void onProgressChanged(int progress);

    void onComplete();
}
