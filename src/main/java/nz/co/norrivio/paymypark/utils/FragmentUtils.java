package nz.co.norrivio.paymypark.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class FragmentUtils {

    /**
     * Gives the back press to the child back stacks of the visible fragments, deepest first. Pops
     * one entry and returns true when a child stack had one; returns false when none had, so the
     * activity handles the press itself. The back stack of fragmentManager itself is left alone.
     */
    public static boolean onBackPressed(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (!fragment.isVisible()) {
                continue;
            }

            FragmentManager childFragmentManager = fragment.getChildFragmentManager();
            if (onBackPressed(childFragmentManager)) {
                return true;
            }
            if (childFragmentManager.getBackStackEntryCount() > 0) {
                childFragmentManager.popBackStack();
                return true;
            }
        }
        return false;
    }
}
