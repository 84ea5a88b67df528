package nz.co.norrivio.paymypark.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result codes the server attaches to its replies. Each value is the ordinal of the matching enum
 * in Constants (GenStatus, StartStatus, PeriodStatus), and the field names match the JSON keys.
 */
public class Status implements Parcelable {
    public int GenStatus;
    public int StartStatus;
    public int PeriodStatus;

    public Status() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in Status(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.GenStatus);
        dest.writeInt(this.StartStatus);
        dest.writeInt(this.PeriodStatus);
    }

    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        public Status createFromParcel(Parcel in) {
            return new Status(in);
        }

        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    public Status(Parcel in) {
        this.GenStatus = in.readInt();
        this.StartStatus = in.readInt();
        this.PeriodStatus = in.readInt();
    }
}
