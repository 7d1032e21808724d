// Replacement for the shared AR/AP library's standard configuration switches.
package kd.fi.arapcommon.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Switches come from a system property of the same name, else from the settings resource
 * stdconfig.properties; a switch set nowhere reads as null.
 */
public final class StdConfig {

    private static Properties settings;

    public static String get(final String key) {
        final String sys = System.getProperty(key);
        return sys != null ? sys : settings().getProperty(key);
    }

    private static synchronized Properties settings() {
        if (settings == null) {
            final Properties p = new Properties();
            try (InputStream in = StdConfig.class.getResourceAsStream("/stdconfig.properties")) {
                if (in != null) {
                    p.load(in);
                }
            } catch (final IOException e) {
                throw new IllegalStateException(e);
            }
            settings = p;
        }
        return settings;
    }
}
