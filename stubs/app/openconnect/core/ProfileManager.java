package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the VPN core's profile store (the core is not served): the profiles made so far. */
public class ProfileManager {

    private static final List<VpnProfile> profiles = new ArrayList<>();

    public static synchronized Collection<VpnProfile> getProfiles() {
        return new ArrayList<>(profiles);
    }

    public static synchronized VpnProfile create(String host) {
        VpnProfile profile = new VpnProfile(host);
        profiles.add(profile);
        return profile;
    }
}
