// Working replacement for the maker's media package: outputs and sources.
package com.cattura.share.processor.data_provider.media_package;

import com.cattura.share.processor.data_provider.Element;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Value;

/**
 * The elements a recording produced, by id, and the sources it was recorded from, by source id.
 */
@Getter
public class MediaPackage {

    private final Map<String, Output> _outputs = new LinkedHashMap<>();
    private final Map<String, Source> _sources = new LinkedHashMap<>();

    /**
     * An element the recording produced.
     */
    @Value
    public static class Output {

        Element _element;

    }

    /**
     * A source and the elements describing it.
     */
    @Value
    public static class Source {

        String _sourceID;
        List<Element> _elements;

        /**
         * @return The classes of the elements describing the source.
         */
        public Set<Class<?>> getElementTypes() {
            return _elements.stream().map(Object::getClass).collect(Collectors.toSet());
        }

        /**
         * @param type An element class.
         * @param <T>  The element type.
         * @return The source's element of that class.
         */
        public <T extends Element> Optional<T> getElementOfType(Class<T> type) {
            return _elements.stream().filter(type::isInstance).map(type::cast).findFirst();
        }

    }

}
