/*
 * Rebuilds a zzl, the request object that AdRequestFactory and AdRequestBuilder also construct,
 * from a parcel of up to 24 numbered fields. Each header's id selects one local, so fields may
 * arrive in any order, and a repeated id keeps its last value. An id outside 1 to 24 goes to
 * skipUnknownField. Fields 10, 11 and 19 are nested parcelables, read through the CREATOR of zzfh,
 * Location and zzc. The locals then go to the zzl constructor in id order, so that constructor's
 * argument order and this switch must stay in step.
 */
package app.ads.binder;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.internal.client.zzc;
import com.google.android.gms.ads.internal.client.zzfh;
import com.google.android.gms.ads.internal.client.zzl;
import parcel.ParcelReader;

import java.util.ArrayList;

public final class AdRequestParcelCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new zzl[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        // Object fields start as null and stay null when absent from the parcel.
        Bundle extras = null;
        ArrayList<String> testDevices = null;
        String pageUrl = null;
        zzfh requestConfiguration = null;
        Location location = null;
        String contentUrl = null;
        Bundle customTargeting = null;
        Bundle publisherExtras = null;
        ArrayList<String> keywordList = null;
        String requestAgent = null;
        String stackPackage = null;
        zzc adMobAdapterOptions = null;
        String publisherProvidedId = null;
        ArrayList<String> neighboringContents = null;
        String mediationTag = null;
        long time = 0L;
        // Numeric and boolean fields start at 0 or false, so a parcel without field 1 gives
        // versionCode 0, not the 8 that both builders pass.
        int versionCode = 0;
        int maxAdContentRating = 0;
        boolean isTestDevice = false;
        int genderValue = 0;
        boolean impressionsEnabled = false;
        boolean designedForFamilies = false;
        int consentValue = 0;
        int requestIndex = 0;

        // Reading stops once dataPosition reaches end, the bound that validateObjectHeader
        // returned.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    time = ParcelReader.readLong(parcel, header);
                    break;
                case 3:
                    extras = ParcelReader.createBundle(parcel, header);
                    break;
                case 4:
                    maxAdContentRating = ParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    testDevices = ParcelReader.createStringList(parcel, header);
                    break;
                case 6:
                    isTestDevice = ParcelReader.readBoolean(parcel, header);
                    break;
                case 7:
                    genderValue = ParcelReader.readInt(parcel, header);
                    break;
                case 8:
                    impressionsEnabled = ParcelReader.readBoolean(parcel, header);
                    break;
                case 9:
                    pageUrl = ParcelReader.createString(parcel, header);
                    break;
                // Field 10 nests a zzfh; zzfh.CREATOR parses its inner fields, not this switch.
                case 10:
                    requestConfiguration = ParcelReader.createParcelable(parcel, header, zzfh.CREATOR);
                    break;
                case 11:
                    location = ParcelReader.createParcelable(parcel, header, Location.CREATOR);
                    break;
                case 12:
                    contentUrl = ParcelReader.createString(parcel, header);
                    break;
                case 13:
                    customTargeting = ParcelReader.createBundle(parcel, header);
                    break;
                case 14:
                    publisherExtras = ParcelReader.createBundle(parcel, header);
                    break;
                case 15:
                    keywordList = ParcelReader.createStringList(parcel, header);
                    break;
                case 16:
                    requestAgent = ParcelReader.createString(parcel, header);
                    break;
                case 17:
                    stackPackage = ParcelReader.createString(parcel, header);
                    break;
                case 18:
                    designedForFamilies = ParcelReader.readBoolean(parcel, header);
                    break;
                case 19:
                    adMobAdapterOptions = ParcelReader.createParcelable(parcel, header, zzc.CREATOR);
                    break;
                // Field 20 is an int, the slot AdRequestFactory fills with max(-1, config consent
                // value).
                case 20:
                    consentValue = ParcelReader.readInt(parcel, header);
                    break;
                case 21:
                    publisherProvidedId = ParcelReader.createString(parcel, header);
                    break;
                // Fields 5, 15 and 22 are all string lists read with createStringList.
                case 22:
                    neighboringContents = ParcelReader.createStringList(parcel, header);
                    break;
                case 23:
                    requestIndex = ParcelReader.readInt(parcel, header);
                    break;
                case 24:
                    mediationTag = ParcelReader.createString(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // Argument order mirrors ids 1 through 24 exactly; for example, field 12, contentUrl, sits
        // twelfth.
        return new zzl(versionCode, time, extras, maxAdContentRating, testDevices, isTestDevice, genderValue, impressionsEnabled, pageUrl, requestConfiguration, location, contentUrl,
                customTargeting, publisherExtras, keywordList, requestAgent, stackPackage, designedForFamilies, adMobAdapterOptions, consentValue, publisherProvidedId, neighboringContents, requestIndex, mediationTag);
    }
}
