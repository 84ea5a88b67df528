/*
 * Carries a payment result code and message between Android components as a Parcelable.
 */
package nz.co.norrivio.paymypark.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentStatus implements Parcelable {
    private int Code;
    private String Message;

    public PaymentStatus(int code, String message) {
        this.Code = code;
        this.Message = message;
    }

    public int getCode() {
        return Code;
    }

    public String getMessage() {
        return Message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.Code);
        dest.writeString(this.Message);
    }


    /**
     * Android uses this creator to rebuild PaymentStatus objects and arrays from a parcel.
     */
    public static final Parcelable.Creator<PaymentStatus> CREATOR = new Parcelable.Creator<PaymentStatus>() {
        public PaymentStatus createFromParcel(Parcel in) {
            return new PaymentStatus(in);
        }

        public PaymentStatus[] newArray(int size) {
            return new PaymentStatus[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel writes them, the int code and then the
     * message string. Changing one order without the other would mix up the values.
     */
    public PaymentStatus(Parcel in) {
        this.Code = in.readInt();
        this.Message = in.readString();
    }
}
