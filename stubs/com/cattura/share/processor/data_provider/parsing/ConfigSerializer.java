// Working replacement for the maker's element parser.
package com.cattura.share.processor.data_provider.parsing;

import cattura.utils.parsing.StringMimeType;

import com.cattura.share.processor.data_provider.Element;
import com.google.gson.JsonParseException;

import java.util.Optional;

/**
 * Reads elements from their text.
 */
public interface ConfigSerializer {

    /**
     * @param content The element's JSON.
     * @param type    The element's class.
     * @param <T>     The element's type.
     * @return The element, empty when the JSON does not hold one.
     */
    <T extends Element> Optional<T> elementFromString(StringMimeType content, Class<T> type);

    /**
     * The implementation using the elements' JSON.
     */
    class Default implements ConfigSerializer {

        @Override
        public <T extends Element> Optional<T> elementFromString(StringMimeType content, Class<T> type) {
            try {
                return Optional.ofNullable(Element.GSON.fromJson(content.getContent(), type));
            } catch (JsonParseException exception) {
                return Optional.empty();
            }
        }

    }

}
