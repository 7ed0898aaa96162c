/*
 * Rebuilds a zzfl from a parcel of three boolean fields with ids 2, 3 and 4, passed to the
 * constructor in that order. Id 1 and any other id go to skipUnknownField, and absent flags stay
 * false.
 */
package app.ads.binder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.internal.client.zzfl;
import parcel.ParcelReader;

public final class AdRequestFlagsCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new zzfl[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        boolean firstFlag = false;
        boolean secondFlag = false;
        boolean thirdFlag = false;

        while (true) {
            // The loop ends at the position validateObjectHeader returned, and a repeated id keeps
            // the last boolean read.
            if (parcel.dataPosition() >= end) break;
            int header = ParcelReader.readHeader(parcel);
            // Each header is dispatched by id, so field order in the parcel does not matter.
            switch (ParcelReader.getFieldId(header)) {
                case 2:
                    firstFlag = ParcelReader.readBoolean(parcel, header);
                    break;
                case 3:
                    secondFlag = ParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    thirdFlag = ParcelReader.readBoolean(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }

        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzfl(firstFlag, secondFlag, thirdFlag);
    }
}
