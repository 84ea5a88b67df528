/*
 * Opens About from the drawer with region 12 selected. It checks the version label, the text and
 * URL of each link in the about text, and the activities that the introduction and new-features
 * buttons start.
 */
package nz.co.norrivio.paymypark.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.MainScreenTestCase;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.newFeatures.NewFeaturesActivity;

import org.junit.Test;

/** Job 76: About, from the drawer. */
public class AboutTest extends MainScreenTestCase {

    @Test
    public void aboutShowsTheVersionAndOpensTheLinksTheIntroAndWhatsNew() {
        selectRegion(12);
        BaseActivity main = startMain();
        tapDrawer(main, "About this app");
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AboutFragment);
        View about = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("Version: 1.0 (1)", ((TextView) about.findViewById(R.id.version_label)).getText().toString());
        // Drains the activities the main screen started before About, so each later
        // getNextStartedActivity returns what the tapped link or button started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the main screen started on its own
        }

        TextView text = about.findViewById(R.id.aboutText);
        Spanned links = (Spanned) text.getText();
        List<String> opened = new ArrayList<>();
        // Each span is clicked, and its covered text is joined by a space to the data URL of the
        // activity the click starts, e.g. "Privacy Policy" plus the base URL and /privacy.aspx.
        for (ClickableSpan link : links.getSpans(0, links.length(), ClickableSpan.class)) {
            link.onClick(text);
            opened.add(links.subSequence(links.getSpanStart(link), links.getSpanEnd(link)) + " " + shadowOf(main).getNextStartedActivity().getDataString());
        }
        String web = server.baseUrl();
        // The mail link's subject carries Harbour City, and the web links are built on the test
        // server's base URL.
        assertEquals(List.of("Email us mailto:support@mail.example?subject=Android app query (Harbour City)", "our website " + web,
                "Terms and Conditions " + web + "/terms.aspx", "Privacy Policy " + web + "/privacy.aspx"), opened);

        about.findViewById(R.id.button).performClick();
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), intro.getComponent().getClassName());
        // The extra defaults to false here, so an intro started without fromShowIntro set true
        // fails the check.
        assertTrue(intro.getBooleanExtra("fromShowIntro", false));
        about.findViewById(R.id.btn_new_feature).performClick();
        assertEquals(NewFeaturesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
