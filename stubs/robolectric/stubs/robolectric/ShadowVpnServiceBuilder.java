// Stand-in for the device's VPN interface (TUN): Robolectric has no shadow of VpnService.Builder,
// whose address, route and DNS calls fail there and whose establish() gives null. This shadow
// records what the app asks for and establishes a descriptor of a temporary file. Not a real TUN.
package stubs.robolectric;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder that established last; tests clear it before they start. */
    public static ShadowVpnServiceBuilder lastEstablished;

    @RealObject private VpnService.Builder realBuilder;
    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> excludedRoutes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public ParcelFileDescriptor descriptor;

    @Implementation
    protected VpnService.Builder setSession(String value) {
        session = value;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        mtu = value;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(IpPrefix prefix) {
        routes.add(prefix.toString());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        excludedRoutes.add(prefix.toString());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        descriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        lastEstablished = this;
        return descriptor;
    }
}
