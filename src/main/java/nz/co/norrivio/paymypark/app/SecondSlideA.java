/*
 * Introduction slide that just inflates fragment_introduction_2a; with a null parent, the root's
 * layout parameters are not resolved against a container.
 */
package nz.co.norrivio.paymypark.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import nz.co.norrivio.paymypark.R;

public class SecondSlideA extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_introduction_2a, null);
    }
}
