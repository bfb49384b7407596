/*
 * Stand-in support: the settings that the stand-ins for the appliance's hosts read, from
 * stubs/standin.properties. A system property of the same name overrides a value.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public final class Settings {
    private static final Properties FILE = new Properties();

    static {
        try (InputStream in = Settings.class.getResourceAsStream("/standin.properties")) {
            FILE.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Settings() {
    }

    public static String get(String key) {
        return System.getProperty(key, FILE.getProperty(key));
    }
}
