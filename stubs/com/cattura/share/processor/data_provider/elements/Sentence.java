// Working replacement for the maker's transcript sentence.
package com.cattura.share.processor.data_provider.elements;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The words of a sentence.
 */
@Data
@AllArgsConstructor
public class Sentence {

    private List<Word> _words;

}
