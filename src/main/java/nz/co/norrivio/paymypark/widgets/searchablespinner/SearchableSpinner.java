package nz.co.norrivio.paymypark.widgets.searchablespinner;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import nz.co.norrivio.paymypark.R;

/**
 * A spinner that, once given a dialog adapter, opens a dialog with a search field instead of the
 * usual drop-down. Typing filters the dialog's list through the adapter's filter, and picking a
 * row selects the same item in the spinner.
 */
public class SearchableSpinner extends AppCompatSpinner {

    private ArrayAdapter<?> dialogAdapter;
    private String title;
    private String positiveButtonText;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The adapter listed in the search dialog. It may differ from the spinner's own adapter (for
     * example in colours) but must hold the same items, since a pick is matched back with equals.
     */
    public void setDialogAdapter(ArrayAdapter<?> dialogAdapter) {
        this.dialogAdapter = dialogAdapter;
    }

    /**
     * Dialog title; without one the dialog has no title bar.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Text of the button that closes the dialog without a pick; without one, back or a tap outside
     * closes it.
     */
    public void setPositiveButton(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    /**
     * Taps open the search dialog. Until a dialog adapter is set the normal drop-down opens.
     */
    @Override
    public boolean performClick() {
        if (dialogAdapter == null) {
            return super.performClick();
        }
        showSearchDialog();
        return true;
    }

    private void showSearchDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_searchable_spinner, null);
        EditText searchField = (EditText) view.findViewById(R.id.searchable_spinner_search);
        ListView listView = (ListView) view.findViewById(R.id.searchable_spinner_list);
        // An earlier search would otherwise still be applied when the dialog reopens.
        dialogAdapter.getFilter().filter(null);
        listView.setAdapter(dialogAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setView(view);
        if (title != null) {
            builder.setTitle(title);
        }
        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, null);
        }
        final AlertDialog dialog = builder.create();

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dialogAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        listView.setOnItemClickListener((AdapterView<?> parent, View row, int position, long id) -> {
            // Positions in the dialog count only the rows left by the search, so the item itself
            // is looked up in the spinner's adapter.
            selectItem(dialogAdapter.getItem(position));
            dialog.dismiss();
        });
        dialog.show();
    }

    private void selectItem(Object item) {
        SpinnerAdapter adapter = getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(adapter.getItem(i))) {
                setSelection(i);
                return;
            }
        }
    }
}
