/*
 * Shows saved payment cards through an ArrayAdapter. The closed view and each drop-down row come
 * from two different layouts but are filled the same way: the redacted number, an optional note
 * and an expiry line. A card that CreditCardUtils.isExpired reports as expired shows "Expired:
 * month/year" in red, and a null or non-positive expiry year leaves the expiry line empty.
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.common.util.PaymentRequestHelper;

import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.CardReference;

public class SavedCardAdapter extends ArrayAdapter<CardReference> {
    /**
     * Kept to look up the red colour resource; it is the same context that was given to the
     * superclass.
     */
    public Context context;

    public SavedCardAdapter(Context context, int textViewResourceID, List<CardReference> cardDisplay) {
        super(context, textViewResourceID, cardDisplay);
        this.context = context;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_saved_card_selected, parent, false);
        CardReference card = getItem(position);
        TextView tvCardNumber = (TextView) row.findViewById(R.id.tv_card_number);
        tvCardNumber.setText(card.redactCard);

        TextView tvCardNote = (TextView) row.findViewById(R.id.tv_card_note);
        if (card.note != null && card.note.length() > 0) {
            tvCardNote.setText(card.note);
        } else {
            tvCardNote.setText("");
        }

        TextView tvExpiry = (TextView) row.findViewById(R.id.tv_card_expiry);
        // expiryYear is an Integer, so it is checked for null before comparing. Example: month 3
        // and year 27 give "Expiry: 3/27".
        if (card.expiryYear != null && card.expiryYear > 0) {
            if(CreditCardUtils.isExpired(card.expiryMonth, card.expiryYear)) {
                tvExpiry.setText(PaymentRequestHelper.newNameBuilder("Expired: ").append(card.expiryMonth).append("/").append(card.expiryYear).toString());
                // The colour is set only for expired cards; nothing needs resetting, because every
                // row is freshly inflated.
                tvExpiry.setTextColor(this.context.getResources().getColor(R.color.bpRed));
            } else {
                tvExpiry.setText(PaymentRequestHelper.newNameBuilder("Expiry: ").append(card.expiryMonth).append("/").append(card.expiryYear).toString());
            }
        } else {
            tvExpiry.setText("");
        }

        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use list_item_saved_card instead of the _selected layout used by getView.
        View row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_saved_card, parent, false);
        CardReference card = getItem(position);
        TextView tvCardNumber = (TextView) row.findViewById(R.id.tv_card_number);
        tvCardNumber.setText(card.redactCard);

        TextView tvCardNote = (TextView) row.findViewById(R.id.tv_card_note);
        if (card.note != null && card.note.length() > 0) {
            tvCardNote.setText(card.note);
        } else {
            tvCardNote.setText("");
        }

        // isExpired is called here before the year check, so it also runs for cards with no expiry
        // year.
        final boolean cardExpired = CreditCardUtils.isExpired(card.expiryMonth, card.expiryYear);
        TextView tvExpiry = (TextView) row.findViewById(R.id.tv_card_expiry);
        if (card.expiryYear != null && card.expiryYear > 0) {
            if(cardExpired) {
                tvExpiry.setText(PaymentRequestHelper.newNameBuilder("Expired: ").append(card.expiryMonth).append("/").append(card.expiryYear).toString());
                tvExpiry.setTextColor(this.context.getResources().getColor(R.color.bpRed));
            } else {
                tvExpiry.setText(PaymentRequestHelper.newNameBuilder("Expiry: ").append(card.expiryMonth).append("/").append(card.expiryYear).toString());
            }
        } else {
            tvExpiry.setText("");
        }

        return row;
    }
}
