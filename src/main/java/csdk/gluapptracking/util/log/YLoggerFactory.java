/*
 * Each call builds a new YLogger around the java.util.logging Logger of that name; a class gives
 * its full name.
 */
package csdk.gluapptracking.util.log;

import java.util.logging.Logger;

public class YLoggerFactory {
    public static YLogger getLogger(final Class<?> cls) {
        return getLogger(cls.getName());
    }

    public static YLogger getLogger(final String name) {
        return new YLogger(Logger.getLogger(name));
    }
}
