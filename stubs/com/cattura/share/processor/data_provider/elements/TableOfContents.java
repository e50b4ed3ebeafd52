// Working replacement for the maker's table of contents element.
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Timed, titled entries of the sources of a recording.
 */
public class TableOfContents extends Element {

    private final List<Entry> _entries = new ArrayList<>();

    /**
     * @return The entries.
     */
    public List<Entry> asList() {
        return _entries;
    }

    /**
     * @return The entries grouped by source id.
     */
    public Map<String, List<Entry>> asMap() {
        return _entries.stream().collect(Collectors.groupingBy(Entry::getSourceID, LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * @param sourceId A source id.
     * @return The entries of that source.
     */
    public TableOfContents forSourceId(String sourceId) {
        final TableOfContents toc = new TableOfContents();
        asMap().getOrDefault(sourceId, List.of()).forEach(toc::add);
        return toc;
    }

    /**
     * @param entry The entry to add.
     */
    public void add(Entry entry) {
        _entries.add(entry);
    }

    /**
     * A titled point of a source with its screenshot.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Entry {

        private String _sourceID;
        private String _title;
        private Timestamp _timestamp;
        private Asset _screenshot;

        /**
         * @param entry The entry copied.
         */
        public Entry(Entry entry) {
            this(entry._sourceID, entry._title, entry._timestamp, entry._screenshot);
        }

    }

}
