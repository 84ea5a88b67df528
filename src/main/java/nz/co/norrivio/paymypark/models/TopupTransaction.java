/*
 * Parcelable record of one top-up: who made it, reference numbers, amounts and fee as strings,
 * pending state, invoice id, GST and organisation. Most getters return stored values unchanged,
 * but getPurchaseDate passes the stored date through DateHelper.convertCommsToStandard and then
 * convertGMTToLocal on each call. The Parcel constructor and writeToParcel share one fixed order
 * of fourteen values, so both must change together.
 */
package nz.co.norrivio.paymypark.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;

import nz.co.norrivio.paymypark.utils.DateHelper;

public class TopupTransaction implements Parcelable {
    private int userId;
    private String userName;

    private String receipt;
    private String transactionReference;
    private String purchaseDate;
    /**
     * Amount, fee and net amount are kept as strings and no arithmetic in this class links them,
     * while gstCost is a double.
     */
    private String amount;
    private String transactionFee;
    private String netAmount;
    private boolean pending;
    private int generatedInvoiceId;
    private double gstCost;
    private String localExpiryDate;
    private int organisationId;
    private String organisationName;

    /**
     * Reads the fourteen values in the same order writeToParcel writes them; any change to one
     * list must be mirrored in the other.
     */
    public TopupTransaction(Parcel in) {
        userId = in.readInt();
        userName = in.readString();
        receipt = in.readString();
        transactionReference = in.readString();
        purchaseDate = in.readString();
        amount = in.readString();
        transactionFee = in.readString();
        netAmount = in.readString();
        pending = in.readByte() != 0;
        generatedInvoiceId = in.readInt();
        gstCost = in.readDouble();
        localExpiryDate = in.readString();
        organisationId = in.readInt();
        organisationName = in.readString();
    }

    /**
     * TopupHistory's createTypedArrayList uses this to rebuild each transaction in its list.
     */
    public static final Creator<TopupTransaction> CREATOR = new Creator<TopupTransaction>() {
        @Override
        public TopupTransaction createFromParcel(Parcel in) {
            return new TopupTransaction(in);
        }

        @Override
        public TopupTransaction[] newArray(int size) {
            return new TopupTransaction[size];
        }
    };

    public String getAmount() {
        return amount;
    }

    public int getGeneratedInvoiceId() {
        return generatedInvoiceId;
    }

    public double getGstCost() {
        return gstCost;
    }

    public String getLocalExpiryDate() {
        return localExpiryDate;
    }

    public String getNetAmount() {
        return netAmount;
    }

    public int getOrganisationId() {
        return organisationId;
    }

    public String getOrganisationName() {
        return organisationName;
    }

    /**
     * Runs the raw string through convertCommsToStandard, then feeds that result to
     * convertGMTToLocal, on every call with no caching. If either step throws ParseException, the
     * stack trace is printed and null is returned, so callers must handle a null date.
     */
    public String getPurchaseDate() {
        try {
            return DateHelper.convertGMTToLocal(DateHelper.convertCommsToStandard(purchaseDate));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getReceipt() {
        return receipt;
    }

    public String getTransactionFee() {
        return transactionFee;
    }

    public String getTransactionReference() {
        return transactionReference;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isPending() {
        return pending;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setGeneratedInvoiceId(int generatedInvoiceId) {
        this.generatedInvoiceId = generatedInvoiceId;
    }

    public void setGstCost(double gstCost) {
        this.gstCost = gstCost;
    }

    public void setLocalExpiryDate(String localExpiryDate) {
        this.localExpiryDate = localExpiryDate;
    }

    public void setNetAmount(String netAmount) {
        this.netAmount = netAmount;
    }

    public void setOrganisationId(int organisationId) {
        this.organisationId = organisationId;
    }

    public void setOrganisationName(String organisationName) {
        this.organisationName = organisationName;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Stores the raw string; conversion happens only in getPurchaseDate, so a value that cannot be
     * parsed is not detected here.
     */
    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public void setTransactionFee(String transactionFee) {
        this.transactionFee = transactionFee;
    }

    public void setTransactionReference(String transactionReference) {
        this.transactionReference = transactionReference;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Prints the raw stored purchaseDate rather than the converted one, and wraps each string
     * field in single quotes, so a null shows as 'null'.
     */
    @Override
    public String toString() {
        return "TopupTransaction{" +
                "userId=" + userId +
                ", userName='" + userName + '\'' +
                ", receipt='" + receipt + '\'' +
                ", transactionReference='" + transactionReference + '\'' +
                ", purchaseDate='" + purchaseDate + '\'' +
                ", amount='" + amount + '\'' +
                ", transactionFee='" + transactionFee + '\'' +
                ", netAmount='" + netAmount + '\'' +
                ", pending=" + pending +
                ", generatedInvoiceId=" + generatedInvoiceId +
                ", gstCost=" + gstCost +
                ", localExpiryDate='" + localExpiryDate + '\'' +
                ", organisationId=" + organisationId +
                ", organisationName='" + organisationName + '\'' +
                '}';
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(userId);
        parcel.writeString(userName);
        parcel.writeString(receipt);
        parcel.writeString(transactionReference);
        parcel.writeString(purchaseDate);
        parcel.writeString(amount);
        parcel.writeString(transactionFee);
        parcel.writeString(netAmount);
        // pending is written as one byte, 1 for true and 0 for false, and the constructor reads
        // any non-zero byte back as true.
        parcel.writeByte((byte) (pending ? 1 : 0));
        parcel.writeInt(generatedInvoiceId);
        // gstCost travels as a double while the amounts travel as strings; changing a type here
        // needs the matching read in the constructor changed too.
        parcel.writeDouble(gstCost);
        parcel.writeString(localExpiryDate);
        parcel.writeInt(organisationId);
        parcel.writeString(organisationName);
    }
}
