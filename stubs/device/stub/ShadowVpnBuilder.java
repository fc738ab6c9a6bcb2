package stub;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the TUN device behind VpnService.Builder: the address, route and DNS calls are
 * taken as they are, an excluded app is checked with the package manager and kept in the
 * builder's config, and establish() gives a descriptor of a temporary file and keeps the config
 * it was built with (established()).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static VpnConfig established;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        if (config.disallowedApplications == null) {
            config.disallowedApplications = new ArrayList<>();
        }
        config.disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        established = ReflectionHelpers.getField(realBuilder, "mConfig");
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /**
     * The config of the last tunnel established, as the system holds it.
     */
    public static VpnConfig established() {
        return established;
    }
}
