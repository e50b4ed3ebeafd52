// Working replacement for the maker's audio description element.
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import lombok.Data;

/**
 * An audio source's format.
 */
@Data
public class AudioFormat extends Element {

    private int _sampleRate;
    private int _channels;

}
