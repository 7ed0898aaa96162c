/*
 * Rebuilds a zzen from a parcel holding two int fields and one string. Ids 1 and 2 fill the first
 * two constructor arguments and id 3 fills the string. The string stays null when absent, the ints
 * default to 0, and unknown ids go to skipUnknownField.
 */
package app.ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.internal.client.zzen;
import parcel.ParcelReader;

public final class LiteSdkVersionCreator implements Parcelable.Creator {
    public LiteSdkVersionCreator() {
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzen[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        int major = 0;
        String version = null;
        int minor = 0;
        // Reading stops when dataPosition reaches end, so field order does not matter and a
        // repeated id keeps the last value.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    major = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    minor = ParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    version = ParcelReader.createString(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzen(major, minor, version);
    }
}
