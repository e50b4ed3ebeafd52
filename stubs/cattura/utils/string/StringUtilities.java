// Working replacement for the maker's string utilities.
package cattura.utils.string;

/**
 * String helpers.
 */
public final class StringUtilities {

    private StringUtilities() {
    }

    /**
     * @param id Any string.
     * @return The string with each character other than a letter, digit, '-', '_' or '.' replaced by '_', safe as a file name.
     */
    public static String createSafeID(String id) {
        return id.replaceAll("[^A-Za-z0-9._-]", "_");
    }

}
