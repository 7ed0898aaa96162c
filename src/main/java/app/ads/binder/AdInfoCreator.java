/*
 * Rebuilds a zzc from a parcel holding two string fields. Id 1 fills the first constructor
 * argument and id 2 the second, and any other id goes to skipUnknownField. Either string stays
 * null when its field is absent.
 */
package app.ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.internal.client.zzc;
import parcel.ParcelReader;

public final class AdInfoCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new zzc[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        String first = null;
        String second = null;
        while (true) {
            // The loop ends at the bound from validateObjectHeader and dispatches each header by
            // id, so field order in the parcel does not matter.
            if (parcel.dataPosition() >= end) break;
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    first = ParcelReader.createString(parcel, header);
                    break;
                case 2:
                    second = ParcelReader.createString(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzc(first, second);
    }
}
