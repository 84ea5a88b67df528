/*
 * Wraps a message in a SpannableStringBuilder and turns chosen substrings into underlined LinkSpan
 * links; addLink calls can be chained, and build returns the same builder the spans were set on.
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;

import app.common.util.PaymentRequestHelper;

import nz.co.norrivio.paymypark.widgets.LinkSpan;

public class LinkStringBuilder {
    private SpannableStringBuilder builder =null;
    private Context con;

    public LinkStringBuilder (Context con, String message) {
        builder = new SpannableStringBuilder(message);
        this.con = con;
    }

    public LinkStringBuilder addLink(String findThis, String site, String endpoint) {
        // Only the first occurrence is linked; if findThis is absent, start is -1 and setSpan
        // throws IndexOutOfBoundsException.
        int start = builder.toString().indexOf(findThis);
        int end = start+findThis.length();

        String url = site;
        // A null endpoint links straight to site; otherwise the URL comes from
        // PaymentRequestHelper.buildUrl.
        if (endpoint != null) {
            url = PaymentRequestHelper.buildUrl(site, endpoint);
        }

        LinkSpan custom = new LinkSpan(con, url);
        builder.setSpan(custom,start,end,0);

        builder.setSpan(new UnderlineSpan(), start, end, 0);
        return this;
    }

    public SpannableStringBuilder build() {
        return builder;
    }
}
