/*
 * An organisation the user belongs to, carried between Android components as a Parcelable. The
 * constructor reads the fields in exactly the order writeToParcel writes them, so the two must
 * change together. savedCards is neither written nor read, so it is null in a copy rebuilt from a
 * parcel.
 */
package nz.co.norrivio.paymypark.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Organisation implements Parcelable {
    public String organisationName;
    public int id;
    public double balance;
    public double escrow;
    public List<CardReference> savedCards;
    public boolean adminUser;
    public int jobNotesLevel;

    public Organisation(Parcel in){
        organisationName = in.readString();
        id = in.readInt();
        balance = in.readDouble();
        escrow = in.readDouble();
        // The boolean is carried as a byte: 1 is written for true, and any non-zero byte reads
        // back as true.
        adminUser = in.readByte() != 0;
        jobNotesLevel = in.readInt();
    }

    public boolean isAdmin(){
        return this.adminUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organisationName);
        dest.writeInt(id);
        dest.writeDouble(balance);
        dest.writeDouble(escrow);
        dest.writeByte((byte) (adminUser ? 1 : 0));
        dest.writeInt(jobNotesLevel);
    }

    public static final Parcelable.Creator<Organisation> CREATOR = new Parcelable.Creator<Organisation>() {
        public Organisation createFromParcel(Parcel in) {
            return new Organisation(in);
        }

        public Organisation[] newArray(int size) {
            return new Organisation[size];
        }
    };
}
