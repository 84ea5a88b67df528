/*
 * Clickable text span that opens its URL: a click builds an ACTION_VIEW intent from the parsed URL
 * and starts it with the stored context.
 */
package nz.co.norrivio.paymypark.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {

    private String url;
    private Context context;

    public LinkSpan(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public Intent getIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Override
    public void onClick(View widget) {
        Intent urlIntent = getIntent();
        context.startActivity(urlIntent);
    }
}
