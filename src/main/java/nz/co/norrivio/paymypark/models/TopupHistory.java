/*
 * Parcelable top-up history for one organisation account, holding its transactions so it can be
 * passed between Android components. The constructor and writeToParcel must read and write fields
 * in the same order: organisationId, organisationName, account, then the transaction list through
 * TopupTransaction's CREATOR.
 */
package nz.co.norrivio.paymypark.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TopupHistory implements Parcelable {

    private List<TopupTransaction> transactions;
    private int organisationId;
    private String organisationName;
    private int account;

    /**
     * Reads in exactly the write order; adding or moving a field in one of the two methods without
     * the other shifts every later read.
     */
    public TopupHistory(Parcel in) {
        organisationId = in.readInt();
        organisationName = in.readString();
        account = in.readInt();
        transactions = in.createTypedArrayList(TopupTransaction.CREATOR);
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to allocate arrays of them.
     */
    public static final Creator<TopupHistory> CREATOR = new Creator<TopupHistory>() {
        @Override
        public TopupHistory createFromParcel(Parcel in) {
            return new TopupHistory(in);
        }

        @Override
        public TopupHistory[] newArray(int size) {
            return new TopupHistory[size];
        }
    };

    public int getAccount() {
        return account;
    }

    public int getOrganisationId() {
        return organisationId;
    }

    public String getOrganisationName() {
        return organisationName;
    }

    public List<TopupTransaction> getTransactions() {
        return transactions;
    }

    public void setAccount(int account) {
        this.account = account;
    }

    public void setOrganisationId(int organisationId) {
        this.organisationId = organisationId;
    }

    public void setOrganisationName(String organisationName) {
        this.organisationName = organisationName;
    }

    public void setTransactions(List<TopupTransaction> transactions) {
        this.transactions = transactions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(organisationId);
        parcel.writeString(organisationName);
        parcel.writeInt(account);
        // Each transaction is flattened with its own writeToParcel; a null list writes a marker
        // that createTypedArrayList reads back as null.
        parcel.writeTypedList(transactions);
    }
}
