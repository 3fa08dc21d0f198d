/*
 * Builds a YLogger over the java.util.logging logger named after the class.
 */
package csdk.gluads.util.log;

import java.util.logging.Logger;

public class YLoggerFactory {
    public static YLogger getLogger(final Class<?> cls) {
        return new YLogger(Logger.getLogger(cls.getName()));
    }
}
