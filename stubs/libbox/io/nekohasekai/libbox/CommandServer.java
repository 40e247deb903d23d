// Stand-in for the sing-box VPN core library (libbox), which cannot be had here: only what
// LibboxSingBoxRuntime calls by reflection and what this stand-in calls back. Not the real core.
package io.nekohasekai.libbox;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a config as the core would as far as the platform sees it: parses it, opens the TUN of its
 * tun inbound through the platform, then follows the default interface and reads the interface
 * list. It moves no traffic.
 */
public final class CommandServer implements InterfaceUpdateListener {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private boolean started;
    private boolean serviceRunning;
    String defaultInterface;
    final List<String> interfaces = new ArrayList<>();

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() {
        started = true;
    }

    /** Refuses a config that is not JSON or has no tun inbound; a running service is replaced. */
    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (!started) throw new IllegalStateException("libbox: command server is not started");
        closeService();
        platform.openTun(tunOptions(new JSONObject(config)));
        serviceRunning = true;
        platform.startDefaultInterfaceMonitor(this);
        interfaces.clear();
        NetworkInterfaceIterator iterator = platform.getInterfaces();
        while (iterator.hasNext()) interfaces.add(iterator.next().name);
    }

    public void closeService() throws Exception {
        if (!serviceRunning) return;
        serviceRunning = false;
        platform.closeDefaultInterfaceMonitor(this);
    }

    public void close() throws Exception {
        closeService();
        started = false;
    }

    @Override
    public void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained) {
        defaultInterface = name;
    }

    private static TunOptions tunOptions(JSONObject config) throws Exception {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (!"tun".equals(inbound.optString("type"))) continue;
            TunOptions options = new TunOptions(inbound.optInt("mtu", 9000), inbound.optBoolean("auto_route"));
            JSONArray addresses = inbound.optJSONArray("address");
            if (addresses == null) addresses = new JSONArray().put(inbound.optString("address"));
            for (int j = 0; j < addresses.length(); j++) {
                String[] parts = addresses.getString(j).split("/");
                if (parts.length != 2) throw new IllegalArgumentException("libbox: bad tun address " + addresses.getString(j));
                InetAddress address = InetAddress.getByName(parts[0]);
                RoutePrefix prefix = new RoutePrefix(address.getHostAddress(), Integer.parseInt(parts[1]));
                if (address instanceof Inet4Address) {
                    options.inet4Address.add(prefix);
                    // The tunnel's DNS server is the address after the first IPv4 address.
                    if (options.dnsServerAddress == null) options.dnsServerAddress = new StringBox(next(address));
                } else {
                    options.inet6Address.add(prefix);
                }
            }
            return options;
        }
        throw new IllegalArgumentException("libbox: the config has no tun inbound");
    }

    private static String next(InetAddress address) throws Exception {
        byte[] bytes = address.getAddress();
        for (int i = bytes.length - 1; i >= 0 && ++bytes[i] == 0; i--) { }
        return InetAddress.getByAddress(bytes).getHostAddress();
    }
}
