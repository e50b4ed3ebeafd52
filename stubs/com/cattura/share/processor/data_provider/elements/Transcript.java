// Working replacement for the maker's transcript element.
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The words spoken in a recording, by speaker, with highlights indexing into all its words.
 */
@Data
@AllArgsConstructor
public class Transcript extends Element {

    private Metadata _metadata;
    private List<Monologue> _monologues;
    private List<Highlight> _highlights;

    /**
     * Word counts of a transcript.
     */
    @Data
    public static class Metadata {

        private int _numWords;
        private int _numErr;
        private int _averageWordDurationMs;

    }

}
