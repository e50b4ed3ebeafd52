// Working replacement for the maker's transcript highlight.
package com.cattura.share.processor.data_provider.elements;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A highlighted run of transcript words, by first and last word index.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Highlight {

    private int _startWordIndex;
    private int _endWordIndex;

}
