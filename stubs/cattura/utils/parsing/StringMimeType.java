// Working replacement for the maker's typed string content.
package cattura.utils.parsing;

import lombok.Value;

/**
 * Text content together with its mime type.
 */
@Value
public class StringMimeType {

    String _mimeType;
    String _content;

    /**
     * @param json JSON text.
     * @return The text typed as JSON.
     */
    public static StringMimeType ofJSON(String json) {
        return new StringMimeType("application/json", json);
    }

}
