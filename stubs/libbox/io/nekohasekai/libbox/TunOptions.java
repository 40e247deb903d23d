// Stand-in for the sing-box VPN core library (libbox), which cannot be had here: only what
// LibboxSingBoxRuntime calls by reflection and what this stand-in calls back. Not the real core.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** What the core asks of the platform's TUN: the tun inbound's addresses, MTU, auto_route and DNS server. */
public final class TunOptions {
    final int mtu;
    final boolean autoRoute;
    final List<RoutePrefix> inet4Address = new ArrayList<>();
    final List<RoutePrefix> inet6Address = new ArrayList<>();
    StringBox dnsServerAddress;

    TunOptions(int mtu, boolean autoRoute) {
        this.mtu = mtu;
        this.autoRoute = autoRoute;
    }

    public int getMTU() { return mtu; }

    public boolean getAutoRoute() { return autoRoute; }

    public RoutePrefixIterator getInet4Address() { return new RoutePrefixIterator(inet4Address); }

    public RoutePrefixIterator getInet6Address() { return new RoutePrefixIterator(inet6Address); }

    public StringBox getDNSServerAddress() { return dnsServerAddress; }
}
