/*
 * About screen that shows the app version, a text with clickable mail and web links, and buttons
 * to replay the introduction and open the new-features screen. The root view is inflated once and
 * reused on later onCreateView calls, with views rebound each time. The link targets combine the
 * web URL from CommunicationsInterface with string resources and the region name from default
 * preferences.
 */
package nz.co.norrivio.paymypark.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.newFeatures.NewFeaturesActivity;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.utils.LinkStringBuilder;

public class AboutFragment extends Fragment {

    @BindView(R.id.aboutText)
    public TextView aboutText;
    private View rootview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating only once keeps the same view when onCreateView runs again, e.g. on return
        // from the back stack; ButterKnife still rebinds it each time.
        if (rootview == null) {
            rootview = inflater.inflate(R.layout.fragment_about, container, false);
        }
        ButterKnife.bind(this, rootview);

        rootview.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), IntroductionActivity.class);
                intent.putExtra("fromShowIntro", true);
                startActivity(intent);
            }
        });

        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView versionWidget = (TextView) rootview.findViewById(R.id.version_label);
        // Built from the installed package info; e.g. versionName 1.2.22 and versionCode 142 give
        // "Version: 1.2.22 (142)".
        String version = pInfo.versionName + " (" + pInfo.versionCode + ")";
        versionWidget.setText("Version: " + version);

        LinkStringBuilder builder = new LinkStringBuilder(getContext(), getString(R.string.about_text));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String regionName = pref.getString("region_name", "");
        // The saved region name goes into the mail subject, so with no saved region it ends in
        // "Android app query ()".
        String emailString = "mailto:support@mail.example?subject=Android app query (" + regionName + ")";
        builder.addLink(getString(R.string.email_range), emailString, null);
        builder.addLink(getString(R.string.web_link_range), CommunicationsInterface.getWebUrl(getContext()), null);
        // The terms and privacy links pass the web URL together with a separate path resource as
        // the third argument, while the mail and site links pass null there.
        builder.addLink(getString(R.string.about_terms_range), CommunicationsInterface.getWebUrl(getContext()), getString(R.string.terms_url));
        builder.addLink(getString(R.string.privacy_policy), CommunicationsInterface.getWebUrl(getContext()), getString(R.string.privacy_url));
        aboutText.setText(builder.build());
        // LinkMovementMethod is what makes the link spans respond to taps.
        aboutText.setMovementMethod(LinkMovementMethod.getInstance());
        rootview.findViewById(R.id.btn_new_feature).setVisibility(View.VISIBLE);
        rootview.findViewById(R.id.btn_new_feature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), NewFeaturesActivity.class);
                startActivity(intent);
            }
        });
        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The new-features button is made visible again on every resume, as well as in
        // onCreateView.
        rootview.findViewById(R.id.btn_new_feature).setVisibility(View.VISIBLE);

    }
}
