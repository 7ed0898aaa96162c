/*
 * Assembles a zzl from an AdRequestInfo and a Context. It reads each request value, merges some of
 * them with the AdConfig obtained from y0_2.f().c(), and passes the results in constructor order.
 * For publisherProvidedId, Collections.max keeps its first candidate on ties, so null survives
 * whenever the config rating has the same index as null, such as when neither appears in the list.
 */
package app.ads.binder;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.internal.client.zzl;
import com.google.android.gms.internal.ads.o90;
import ads.AdConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public final class AdRequestFactory {
    public static final AdRequestFactory INSTANCE = new AdRequestFactory();

    protected AdRequestFactory() {
    }

    public final zzl createAdRequest(Context context, AdRequestInfo request) {
        String stackPackage;
        boolean impressionsEnabled = false;
        List testDevices;

        Date date = request.getDate();
        // A null date becomes -1L, the same time value AdRequestBuilder passes.
        long time = date != null ? date.getTime() : -1L;
        String contentUrl = request.getContentUrl();
        int maxAdContentRating = request.getMaxAdContentRating();
        Set<String> keywords = request.getKeywords();
        // An empty keyword set yields null rather than an empty list. Otherwise the set is copied
        // into an unmodifiable list in the set's iteration order.
        if (keywords.isEmpty()) {
            testDevices = null;
        } else {
            testDevices = Collections.unmodifiableList(new ArrayList<String>(keywords));
        }
        boolean isTestDevice = request.isTestDevice(context);
        Bundle extras = request.getExtras(AdMobAdapter.class);
        String pageUrl = request.getPageUrl();
        request.getLocation();

        Context applicationContext = context.getApplicationContext();
        // stackPackage comes from the current stack trace and the package name only when an
        // application context exists; otherwise it stays null.
        if (applicationContext != null) {
            String packageName = applicationContext.getPackageName();
            Codec.getInstance();
            stackPackage = o90.w(Thread.currentThread().getStackTrace(), packageName);
        } else stackPackage = null;

        boolean isDesignedForFamilies = request.isDesignedForFamilies();
        AdConfig config = com.google.android.gms.ads.internal.client.y0_2.f().c();

        // The larger value wins; for example, request 1 and config -1 give 1.
        int genderValue = Math.max(request.getGenderValue(), config.getGenderValue());
        // The result never drops below -1: a config value of -5 yields -1, and a value of 2 stays
        // 2.
        int consentValue = Math.max(-1, config.getConsentValue());

        // keeps whichever value ranks later in AdConfig.RATING_ORDER
        String publisherProvidedId = Collections.max(Arrays.asList(new String[]{null, config.getRating()}), AdapterOrderComparator.INSTANCE);

        List neighboringContents = request.getNeighboringContents();

        // Arguments follow AdRequestParcelCreator's field ids 1 to 24. impressionsEnabled is
        // always false here, and slots 10, 11 and 19 get null.
        return new zzl(8, time, extras, maxAdContentRating,
                testDevices, isTestDevice,
                genderValue,
                impressionsEnabled,
                pageUrl, null, null, contentUrl,
                request.getCustomTargeting(), request.getPublisherExtras(),
                Collections.unmodifiableList(new ArrayList<>(request.getKeywordList())),
                request.getRequestAgent(),
                stackPackage,
                isDesignedForFamilies, null,
                consentValue, publisherProvidedId,
                neighboringContents, request.getRequestIndex(), request.getMediationTag());
    }
}
