// Working replacement for the maker's timestamp element.
package com.cattura.share.processor.data_provider.elements;

import cattura.utils.time.Time;

import java.util.concurrent.TimeUnit;

import lombok.Value;

/**
 * A point on a media timeline.
 */
@Value
public class Timestamp {

    Time.VO.Timestamp _timestamp;

    /**
     * @param value The time.
     * @param unit  Its unit.
     */
    public Timestamp(long value, TimeUnit unit) {
        _timestamp = new Time.VO.Timestamp(value, unit);
    }

}
