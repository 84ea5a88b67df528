package nz.co.norrivio.paymypark.purchases;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.Organisation;
import nz.co.norrivio.paymypark.organisations.OrganisationTopupFragment;

/**
 * Hosts the topup screen as a child fragment. It shows the organisation topup fragment when an
 * organisation is given, and the personal topup fragment otherwise. newInstance stores the
 * organisation, which may be null, in the arguments; onCreate reads it back, and onCreateView
 * places the matching child in its own container. update swaps the child for a new organisation at
 * runtime and records which child and organisation are current.
 */
public class TopupContainerFragment extends Fragment {

    private static final String EXTRA_FRAGMENT_ORG = "EXTRA_FRAGMENT_ORG";
    private Organisation mOrganisation;
    /**
     * The child fragment that is currently attached. update removes this instance before adding
     * the new one.
     */
    private Fragment mFragment;

    private Fragment initFragment(Organisation organisation) {
        Fragment fragment;
        if(organisation != null) {
            OrganisationTopupFragment organisationTopupFragment = new OrganisationTopupFragment();
            organisationTopupFragment.setOrganisation(organisation);
            // Both variants hide their options menu, so the menu of this container's host is left
            // unchanged.
            organisationTopupFragment.setHideOptionsMenu(true);
            fragment = organisationTopupFragment;
        } else {
            TopupFragment topupFragment = new TopupFragment();
            topupFragment.setHideOptionsMenu(true);
            fragment = topupFragment;
        }
        return fragment;
    }

    public static TopupContainerFragment newInstance(Organisation organisation){
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_FRAGMENT_ORG, organisation);
        TopupContainerFragment topupContainerFragment = new TopupContainerFragment();
        topupContainerFragment.setArguments(args);
        return topupContainerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is read without a null check, so the fragment expects to have been created
        // through newInstance.
        mOrganisation = getArguments().getParcelable(EXTRA_FRAGMENT_ORG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_container, container, false);
        // A new child is built each time the view is created, from whichever organisation is
        // current at that moment.
        mFragment = initFragment(mOrganisation);
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragment).commitAllowingStateLoss();
        return view;
    }

    /**
     * 跟新当前上下文Organisation主题下对应的Fragment界面
     */
    public void update(Organisation organisation) {
        try {
            Fragment fragment = initFragment(organisation);
            // If the transaction throws, the stack trace is printed and mFragment and
            // mOrganisation keep their old values.
            getChildFragmentManager().beginTransaction().remove(mFragment).replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
            mFragment = fragment;
            mOrganisation = organisation;
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

}
