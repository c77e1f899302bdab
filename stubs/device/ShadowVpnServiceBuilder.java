// Stand-in for the device's VPN: a Robolectric shadow of VpnService.Builder, registered for every
// run in src/test/resources/robolectric.properties. It checks and records what the app gives the
// builder, and establish() hands back an open descriptor in place of a tunnel interface.
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder that was last given an address. */
    public static volatile ShadowVpnServiceBuilder last;

    @RealObject
    private VpnService.Builder realBuilder;
    public String address, session;
    public int prefixLength;
    public final List<String> dnsServers = new ArrayList<>();
    public volatile ParcelFileDescriptor tunnel;

    /** Like a device, it reads null as the loopback address and refuses it, and refuses host names. */
    private static String parse(String address) {
        if (address == null) {
            throw new IllegalArgumentException("Bad address");
        }
        try {
            if (!address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
                throw new UnknownHostException(address);
            }
            InetAddress parsed = InetAddress.getByName(address);
            if (parsed.isLoopbackAddress() || parsed.isAnyLocalAddress()) {
                throw new IllegalArgumentException("Bad address");
            }
            return parsed.getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        last = this;
        this.address = parse(address);
        this.prefixLength = prefixLength;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(parse(address));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        tunnel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        return tunnel;
    }
}
