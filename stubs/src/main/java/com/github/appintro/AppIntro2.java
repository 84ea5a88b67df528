/*
 * Stand-in for the AppIntro library (com.github.appintro, JitPack only, not served here): only the
 * members this app calls. The second intro style; here it is the same screen as AppIntro.
 */
package com.github.appintro;

public abstract class AppIntro2 extends AppIntroBase {
}
