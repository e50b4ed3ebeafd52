// Working replacement for the maker's transcript monologue.
package com.cattura.share.processor.data_provider.elements;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The sentences one speaker says in a row.
 */
@Data
@AllArgsConstructor
public class Monologue {

    private String _speakerName;
    private List<Sentence> _sentences;

}
