/*
 * Orders Google API Scope objects alphabetically by their scope URI string, through one shared
 * stateless instance; a non-Scope argument fails the cast.
 */
package app.auth;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

public final class ScopeComparator implements Comparator {
    public static final ScopeComparator INSTANCE = new ScopeComparator();

    private ScopeComparator() {
    }

    @Override
    public final int compare(Object o, Object p) {
        Scope first = (Scope) o;
        Scope second = (Scope) p;
        return first.getScopeUri().compareTo(second.getScopeUri());
    }
}
