// Stand-in for the sing-box VPN core library (libbox), which cannot be had here: only what
// LibboxSingBoxRuntime calls by reflection and what this stand-in calls back. Not the real core.
package io.nekohasekai.libbox;

/** An interface of the device as the app reports it; the runtime sets the public fields. */
public final class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public StringIterator addresses;
    public int flags;
    public int type;
    public StringIterator dnsServer;
    public boolean metered;
}
