// Stand-in for the sing-box VPN core library (libbox), which cannot be had here: only what
// LibboxSingBoxRuntime calls by reflection and what this stand-in calls back. Not the real core.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class RoutePrefixIterator {
    private final Iterator<RoutePrefix> iterator;

    RoutePrefixIterator(List<RoutePrefix> prefixes) {
        iterator = prefixes.iterator();
    }

    public boolean hasNext() { return iterator.hasNext(); }

    public RoutePrefix next() { return iterator.next(); }
}
