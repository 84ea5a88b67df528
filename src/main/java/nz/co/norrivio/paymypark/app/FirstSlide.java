/*
 * First introduction slide: a fragment whose only job is to inflate the fragment_introduction_1
 * layout.
 */
package nz.co.norrivio.paymypark.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import nz.co.norrivio.paymypark.R;

public class FirstSlide extends Fragment {

    public FirstSlide() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_introduction_1, null);
    }
}
