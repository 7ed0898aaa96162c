/*
 * Rebuilds a zzff from a parcel of two int fields. Id 1 fills the first constructor argument and
 * id 2 the second, even though the locals are declared in the opposite order. Absent fields stay
 * 0, and unknown ids go to skipUnknownField.
 */
package app.ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.internal.client.zzff;
import parcel.ParcelReader;

public final class AdSizeCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new zzff[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        int second = 0;
        int first = 0;
        while (true) {
            // The loop ends at the position validateObjectHeader returned, and a repeated id keeps
            // the last int read.
            if (parcel.dataPosition() >= end) {
                break;
            }
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    first = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    second = ParcelReader.readInt(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzff(first, second);
    }
}
