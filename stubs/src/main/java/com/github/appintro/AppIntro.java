/*
 * Stand-in for the AppIntro library (com.github.appintro, JitPack only, not served here): only the
 * members this app calls. The classic intro screen: AppIntroBase with a settable separator line
 * above the button bar.
 */
package com.github.appintro;

public abstract class AppIntro extends AppIntroBase {

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }
}
