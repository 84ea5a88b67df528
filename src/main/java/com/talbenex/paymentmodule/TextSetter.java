/*
 * Runnable that sets a fixed text on a given TextView, for posting the change onto the thread that
 * owns the view.
 */
package com.talbenex.paymentmodule;

import android.widget.TextView;

public final class TextSetter implements Runnable {

    private TextView textView;
    private String text;

    public TextSetter(TextView textView, String text) {
        this.textView = textView;
        this.text = text;
    }

    @Override
    public final void run() {
        this.textView.setText(this.text);
    }
}
