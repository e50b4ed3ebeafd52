// Working replacement for the maker's metadata element.
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * Named values.
 */
@Data
public class Metadata extends Element {

    private Map<String, Object> _values = new LinkedHashMap<>();

    /**
     * @param key   The value's name.
     * @param value The value.
     * @return This metadata.
     */
    public Metadata put(String key, Object value) {
        _values.put(key, value);
        return this;
    }

}
