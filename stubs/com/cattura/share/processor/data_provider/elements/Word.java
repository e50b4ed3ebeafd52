// Working replacement for the maker's transcript word.
package com.cattura.share.processor.data_provider.elements;

import lombok.Data;

/**
 * A transcript word, space or tag, timed in milliseconds.
 */
@Data
public class Word {

    private boolean _space;
    private boolean _tag;
    private String _text;
    private int _startMs;
    private int _endMs;
    private int _spokenEndMs;

}
