/*
 * Orders strings by subtracting their indexOf results in AdConfig.RATING_ORDER. A value missing
 * from the list gets -1, so it ranks before every listed value.
 */
package app.ads.binder;

import ads.AdConfig;

import java.util.Comparator;
import java.util.List;

public final class AdapterOrderComparator implements Comparator<Object> {
    public static final AdapterOrderComparator INSTANCE = new AdapterOrderComparator();

    private AdapterOrderComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        String left = (String) first;
        String right = (String) second;
        List order = AdConfig.RATING_ORDER;
        return order.indexOf(left) - order.indexOf(right);
    }
}
