/*
 * Fluent builder for a zzl. Each setter stores one value and returns this so calls chain, and
 * build passes the stored values plus fixed defaults to the zzl constructor. build can be called
 * more than once; each call hands over the same field objects.
 */
package app.ads.binder;

import android.os.Bundle;

import com.google.android.gms.ads.internal.client.zzl;

import java.util.ArrayList;
import java.util.List;

public final class AdRequestBuilder {

    /**
     * setExtras replaces this Bundle outright, unlike customTargeting and publisherExtras, which
     * are final and start empty.
     */
    private Bundle extras;
    private List testDevices;
    private boolean tagForChildDirected;
    /**
     * -1 remains when setGender is never called.
     */
    private int genderValue;
    private final Bundle customTargeting;
    private final Bundle publisherExtras;
    private final List keywordList;
    private int requestAgent;
    private String contentUrl;
    private final List neighboringContents;
    private int timeoutMillis;

    public AdRequestBuilder() {
        this.extras = new Bundle();
        this.testDevices = new ArrayList();
        this.tagForChildDirected = false;
        this.genderValue = -1;
        this.customTargeting = new Bundle();
        this.publisherExtras = new Bundle();
        this.keywordList = new ArrayList();
        this.requestAgent = -1;
        this.contentUrl = null;
        this.neighboringContents = new ArrayList();
        // Stays 60000 unless setTimeoutMillis changes it.
        this.timeoutMillis = 60000;
    }

    public final AdRequestBuilder setGender(int genderValue) {
        this.genderValue = genderValue;
        return this;
    }

    public final AdRequestBuilder setTagForChildDirected(boolean tagForChildDirected) {
        this.tagForChildDirected = tagForChildDirected;
        return this;
    }

    public final AdRequestBuilder setRequestAgent(int requestAgent) {
        this.requestAgent = requestAgent;
        return this;
    }

    public final AdRequestBuilder setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
        return this;
    }

    public final AdRequestBuilder setExtras(Bundle extras) {
        this.extras = extras;
        return this;
    }

    public final AdRequestBuilder setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it are seen by the
     * next build.
     */
    public final AdRequestBuilder setTestDevices(List testDevices) {
        this.testDevices = testDevices;
        return this;
    }

    /**
     * Fixed arguments are version 8, time -1L, -1 in the fourth slot and false in the eighth.
     * Slots with no matching field get null or false.
     */
    public final zzl build() {
        // Positions follow the zzl constructor, as in AdRequestFactory: tagForChildDirected fills
        // slot 6, contentUrl slot 12, requestAgent slot 20 and timeoutMillis slot 23.
        return new zzl(8, -1L, this.extras, -1, this.testDevices, this.tagForChildDirected, this.genderValue, false, null, null, null, this.contentUrl, this.customTargeting, this.publisherExtras, this.keywordList, null, null, false, null,
                this.requestAgent, null, this.neighboringContents, this.timeoutMillis, null);
    }
}
