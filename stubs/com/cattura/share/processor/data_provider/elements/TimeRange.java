// Working replacement for the maker's time range element.
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The span from a start to an end time.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TimeRange extends Element {

    private Timestamp _start;
    private Timestamp _end;

}
