package app.utils;

import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;

/**
 * Static only; holds no state of its own.
 */
public class OurUtility {

    /* ends the local SSL tunnel that SSLHelper.runSSL started, if any */
    public static void stop() {
        SSLHelper.stop();
    }
}
