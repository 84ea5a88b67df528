/*
 * Displays the user's saved payment cards for the current payment provider and lets them delete
 * one or add a new one. Once the view exists, initList fetches the user's details with the stored
 * authentication token and keeps only the cards for the active provider. It then either fills the
 * ListView through CreditCardAdapter or shows the empty layout, and both outcomes push the card
 * count to the subject handed out by getCardCountSubject. A long press leads through an options
 * dialog and a confirmation to deletion, after which the list is emptied and initList runs again.
 * Adding a card first fetches payment credentials, then swaps NewCardFragment into the container
 * on the back stack.
 */
package nz.co.norrivio.paymypark.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.transition.TransitionManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.payments.PaymentProviderFactory;
import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.models.CouponUser;
import nz.co.norrivio.paymypark.models.SimplePayCredentials;
import nz.co.norrivio.paymypark.utils.CreditCardHelper;
import nz.co.norrivio.paymypark.utils.CreditCardUtils;
import nz.co.norrivio.paymypark.utils.NetworkHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows a list of saved card numbers
 */
public class SavedCardFragment extends Fragment {

    /**
     * Loading indicator; initList and showEmptyView hide it once the download succeeds, fails or
     * comes back empty.
     */
    @BindView(R.id.progress_block)
    public LinearLayout progressBlock;
    @BindView(R.id.credit_card_list)
    public ListView cardList;
    @BindView(R.id.no_card_layout)
    public LinearLayout noCardLayout;
    @BindView(R.id.add_card_button)
    public Button addCardButton;
    /**
     * Provider-filtered cards from the latest download. The adapter wraps this same list instance,
     * so clearing it empties the visible rows.
     */
    private List<CardReference> creditCards;
    private View rootview;
    /**
     * Progress dialog for a delete in flight, held in a field so the delete callbacks can dismiss
     * it.
     */
    private ProgressDialog pd;
    /**
     * Stays null until getCardCountSubject is first called, so each emission checks for null and
     * counts sent before that are dropped.
     */
    private PublishSubject<Integer> cardCountSubject;
    /**
     * Parent given to onCreateView, kept as the scene root for the delayed transitions that
     * animate the list replacing the progress block.
     */
    private ViewGroup container;

    public SavedCardFragment() {
    }

    /**
     * Initialises the list
     */
    private void initList() {
        CommunicationsInterface cpInterface = CommunicationsInterface.getCPInterface(getActivity());
        // If no token is stored, null is passed on unchanged to the request.
        String authenticationToken = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("authentication_token", null);
        cpInterface.getUserDetailsAsync(authenticationToken, new Callback<CouponUser>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                // Any exception thrown while updating the views or showing the toast is swallowed,
                // so nothing escapes the callback. On failure the list is made visible with
                // whatever adapter it already has.
                try {
                    TransitionManager.beginDelayedTransition(container);
                    cardList.setVisibility(View.VISIBLE);
                    progressBlock.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Failed to download credit card list", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {

                }
            }

            @Override
            public void success(CouponUser u, Response response) {
                // Three separate cases fall through to showEmptyView: a null user, no cards at
                // all, or no card for the current provider. For example, a user with two cards
                // that both belong to another provider gets an empty filtered list and sees the
                // empty layout.
                if (u != null) {
                    if (u.userCards != null && u.userCards.size() != 0) {
                        // Filters by the provider id stored for this activity, so switching
                        // provider changes which cards appear.
                        creditCards = CreditCardHelper.getProviderCards(PaymentProviderFactory.getCurrentProviderId(getActivity()), u.userCards);
                        if (creditCards != null && creditCards.size() != 0) {
                            if (cardCountSubject != null) {
                                // Emits the filtered count, not the size of u.userCards.
                                cardCountSubject.onNext(creditCards.size());
                            }
                            // A new adapter is built on every load, wrapping the list now held in
                            // creditCards.
                            cardList.setAdapter(new CreditCardAdapter(creditCards));

                            TransitionManager.beginDelayedTransition(container);
                            cardList.setVisibility(View.VISIBLE);
                            progressBlock.setVisibility(View.GONE);
                            cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // A tap only shows this hint; deletion is reached through a
                                    // long press.
                                    Toast.makeText(getActivity(), "Long press on credit card to delete", Toast.LENGTH_SHORT).show();
                                }
                            });
                            cardList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(final AdapterView<?> parent, View view, final int i, long l) {
                                    final CardReference item = (CardReference) parent.getAdapter().getItem(i);
                                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                                    CharSequence[] options;
                                    // Only one option exists, so index 0 is the only case the
                                    // switch below handles.
                                    options = new CharSequence[]{"Delete credit card"};

                                    b.setItems(options,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    switch(which) {
                                                        case 0:
                                                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                                                            b.setIconAttribute(android.R.attr.alertDialogIcon);
                                                            b.setTitle("Confirm delete credit card");
                                                            b.setMessage("Are you sure you want to delete credit card " + item.redactCard + "?");
                                                            b.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    // Shown before the request starts and dismissed in
                                                                    // both delete callbacks.
                                                                    pd = ProgressDialog.show(getActivity(), null, "Deleting credit card");
                                                                    CreditCardHelper.deleteCreditCard(item, getActivity(), new CreditCardHelper.DeleteCallback() {
                                                                        @Override
                                                                        public void onDeleteFail(String reason) {
                                                                            pd.dismiss();
                                                                            Toast.makeText(getActivity(), "Failed to delete credit card", Toast.LENGTH_LONG).show();
                                                                        }

                                                                        @Override
                                                                        public void onDeleteSuccess() {
                                                                            pd.dismiss();
                                                                            Toast.makeText(getActivity(), "Successfully deleted credit card", Toast.LENGTH_LONG).show();
                                                                            // Clearing the shared list and notifying the adapter
                                                                            // empties the rows at once, so the deleted card
                                                                            // disappears before initList finishes reloading.
                                                                            if (creditCards != null) {
                                                                                creditCards.clear();
                                                                                ((BaseAdapter) cardList.getAdapter()).notifyDataSetChanged();
                                                                            }
                                                                            // Reloads from the server; the success path then
                                                                            // sets a fresh adapter or shows the empty view.
                                                                            initList();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                            b.setNegativeButton("Cancel",null);
                                                            b.create().show();
                                                            break;
                                                    }
                                                }
                                            });
                                    b.create().show();
                                    // Returning true consumes the long press, so ListView does not
                                    // also deliver the item click and its hint toast.
                                    return true;
                                }
                            });
                        } else {
                            showEmptyView();
                        }
                    } else {
                        showEmptyView();
                    }
                } else {
                    showEmptyView();
                }
            }
        });
    }

    /**
     * Navigation needs both a live connection and payment credentials from the server. A failed
     * credentials request shows the same no-internet dialog with a longer message.
     */
    private void showAddCreditCardFragment() {
        if (NetworkHelper.checkInternetConnection(getActivity())) {
            CommunicationsInterface cpInterface = CommunicationsInterface.getCPInterface(getActivity());
            cpInterface.getSimplePayCredentialsAsync(new Callback<SimplePayCredentials>() {
                @Override
                public void failure(RetrofitError retrofitError) {
                    NetworkHelper.showNoInternetDialog(getActivity(), "You require an internet connection to save a credit card. Please check your internet connection and try again.");
                }

                @Override
                public void success(SimplePayCredentials creds, Response response) {
                    Log.d("retro", "Success response is: " + response.getStatus());
                    NewCardFragment f = new NewCardFragment();
                    f.setCredentials(creds);
                    // commitAllowingStateLoss lets the swap go ahead even if the response arrives
                    // after state has been saved. The back-stack name new_card_frag is what
                    // SettingsActivity.checkSave matches to set the title back to Credit Cards.
                    getFragmentManager().beginTransaction().replace(R.id.container, f).addToBackStack(getString(R.string.new_card_frag)).commitAllowingStateLoss();
                }
            });
        } else {
            NetworkHelper.showNoInternetDialog(getActivity(), "You require an internet connection to save a credit card");
        }
    }

    /**
     * Shows the no-card layout, hides both the list and the progress block, and reports a count of
     * zero.
     */
    private void showEmptyView() {
        noCardLayout.setVisibility(View.VISIBLE);
        cardList.setVisibility(View.GONE);
        progressBlock.setVisibility(View.GONE);
        if (cardCountSubject != null) {
            cardCountSubject.onNext(0);
        }

    }

    /**
     * A PublishSubject does not replay, so subscribers receive only counts emitted after they
     * subscribe.
     */
    public PublishSubject<Integer> getCardCountSubject() {
        if (cardCountSubject == null) {
            cardCountSubject = PublishSubject.create();
        }
        return cardCountSubject;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so the fragment's onCreateOptionsMenu and onPrepareOptionsMenu get called.
        setHasOptionsMenu(true);
        getActivity().setTitle("Credit cards");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.credit_card_add, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_saved_cards, container, false);
        ButterKnife.bind(this, rootview);
        this.container = container;

        addCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddCreditCardFragment();
            }
        });
        // The add button appears only when the provider can save a card on its own;
        // onPrepareOptionsMenu applies the same check to the add menu item.
        if (PaymentProviderFactory.getCurrentProvider(getActivity()).canProviderDoStandaloneCardSave()) {
            addCardButton.setVisibility(View.VISIBLE);
        } else {
            addCardButton.setVisibility(View.GONE);
        }
        return rootview;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        } else if (id == R.id.action_add) {
            showAddCreditCardFragment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem mi = menu.findItem(R.id.action_add);
        // Visibility is recomputed each time the menu is prepared, so it follows the current
        // provider.
        if (PaymentProviderFactory.getCurrentProvider(getActivity()).canProviderDoStandaloneCardSave()) {
            mi.setVisible(true);
        } else {
            mi.setVisible(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loading starts here, after onCreateView has bound the views that the callbacks update.
        initList();
    }

    /**
     * Click target that the binding class attaches to add_card_button.
     */
    @OnClick(R.id.add_card_button)
    public void showSaveCard(View v) {
        showAddCreditCardFragment();
    }

    /**
     * List adapter for credit cards
     */
    public class CreditCardAdapter extends BaseAdapter {

        /**
         * Same instance as the fragment's creditCards, so the fragment's clear-and-notify after a
         * delete empties this adapter.
         */
        private final List<CardReference> creditCards;

        public CreditCardAdapter(List<CardReference> creditCards) {
            this.creditCards = creditCards;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so getItem and getView are never asked for a
            // position.
            if (creditCards != null) {
                return creditCards.size();
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (creditCards != null) {
                return creditCards.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids change when the list reloads.
            return position;
        }

        /**
         * Correctly formats the row view if required, then populates the views
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Create new views if needed
            final CardReference cc = (CardReference) getItem(position);

            // Inflates only when no recycled row is supplied. Every field below is set on both
            // paths so a reused row keeps none of another card's values.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_row_credit_card, null);
            }
            TextView creditCard = (TextView) convertView.findViewById(R.id.credit_card);
            creditCard.setText(cc.redactCard);

            Integer expiryMonth = cc.expiryMonth;
            Integer expiryYear = cc.expiryYear;
            TextView expiryView = (TextView) convertView.findViewById(R.id.expiry);
            TextView expiryTitle = (TextView) convertView.findViewById(R.id.expiry_title);
            // Expiry shows only when both month and year exist. Otherwise the text is cleared
            // and the title reset because rows are recycled.
            if (expiryMonth != null && expiryYear != null) {
                // Title and date share one colour, red when expired and light otherwise. The month
                // is not zero-padded: month 3 shows as 3/ followed by the year.
                boolean isExpired = CreditCardUtils.isExpired(expiryMonth, expiryYear);

                int color = isExpired ? getActivity().getResources().getColor(R.color.bpRed) : getActivity().getResources().getColor(R.color.text_light);
                expiryView.setTextColor(color);
                expiryView.setText(expiryMonth + "/" + expiryYear);

                expiryTitle.setTextColor(color);
                expiryTitle.setText(isExpired ? "Expired" : "Expiry");
            } else {
                expiryView.setText("");
                expiryTitle.setTextColor(getActivity().getResources().getColor(R.color.text_light));
                expiryTitle.setText("Expiry");
            }

            TextView note = (TextView) convertView.findViewById(R.id.note);
            String noteString = cc.note;
            // Null and empty notes both clear the text, so a recycled row never shows another
            // card's note.
            if (noteString == null || noteString.equals("")) {
                note.setText("");
            } else {
                note.setText(cc.note);
            }
            return convertView;
        }
    }
}
