package app.openconnect;

import java.util.UUID;

/** Stand-in for the VPN core's profile (the core is not served): a server host under a UUID. */
public class VpnProfile {

    public final String host;
    private final UUID uuid = UUID.randomUUID();

    public VpnProfile(String host) {
        this.host = host;
    }

    public UUID getUUID() {
        return uuid;
    }
}
