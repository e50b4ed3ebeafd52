// Plain stand-in for the host agent's path utilities.
package cattura.agents.configuration.model.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Paths of the capture folder.
 */
public final class PathUtilities {

    private PathUtilities() {
    }

    /**
     * @param date A date.
     * @return Its dated sub-path, {@code yyyy/MM/dd}.
     */
    public static String createPathForDate(Date date) {
        return new SimpleDateFormat("yyyy/MM/dd").format(date);
    }

}
