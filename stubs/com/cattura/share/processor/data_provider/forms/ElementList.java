// Working replacement for the maker's element list form.
package com.cattura.share.processor.data_provider.forms;

import com.cattura.share.processor.data_provider.Element;

import java.util.List;

import lombok.Value;

/**
 * A named list of elements given to an engine node.
 */
@Value
public class ElementList {

    /**
     * How many elements the list takes.
     */
    public enum MODE { MULTI }

    String _name;
    MODE _mode;
    List<Element> _elements;

    /**
     * @param name     The list's name.
     * @param mode     How many elements it takes.
     * @param elements Its elements.
     */
    public ElementList(String name, MODE mode, Element... elements) {
        _name = name;
        _mode = mode;
        _elements = List.of(elements);
    }

}
