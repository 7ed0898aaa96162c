/*
 * Rebuilds a zze from a parcel of numbered fields. It walks field headers up to the end position
 * that validateObjectHeader returns, then builds the object from the collected locals. Field 4 is
 * itself a zze read through zze.CREATOR, so nested zze values are parsed recursively.
 */
package app.ads.binder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.internal.client.zze;
import parcel.ParcelReader;

public final class AdErrorCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new zze[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        String message = null;
        String source = null;
        zze cause = null;
        IBinder binder = null;
        int code = 0;
        while (true) {
            // A field missing from the parcel keeps its default above: null, or 0 for code. A
            // repeated id keeps its last value.
            if (parcel.dataPosition() >= end) {
                break;
            }
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    code = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    message = ParcelReader.createString(parcel, header);
                    break;
                case 3:
                    source = ParcelReader.createString(parcel, header);
                    break;
                case 4:
                    cause = ParcelReader.createParcelable(parcel, header, zze.CREATOR);
                    break;
                case 5:
                    binder = ParcelReader.readIBinder(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // Ids 1 to 5 map to the constructor arguments in the same order.
        return new zze(code, message, source, cause, binder);
    }
}
