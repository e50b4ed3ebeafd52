/*
 * Maps table-of-contents entry timestamps from the source timeline onto the timeline formed by
 * playing the clips back to back in start order. An entry lying inside a clip moves to that clip's
 * offset in the joined timeline. Entries outside every clip are dropped.
 */
package cattura.configuration.media_package_editor;

import cattura.utils.time.Time;

import com.cattura.share.processor.data_provider.elements.TableOfContents;
import com.cattura.share.processor.data_provider.elements.TimeRange;
import com.cattura.share.processor.data_provider.elements.Timestamp;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TableOfContentsClipper {
    private final TableOfContents _sourceToc;
    private List<TimeRange> _clips = Collections.emptyList();

    public TableOfContentsClipper(TableOfContents sourceToc) {
        _sourceToc = sourceToc;
    }

    public TableOfContentsClipper withClips(Collection<TimeRange> clips) {
        // Clips are sorted by start time. The sort is stable, so clips with the very same start are
        // all kept, in their given order.
        _clips = Lists.newArrayList(clips);
        Collections.sort(_clips, (first, second) ->
                Long.compare(first.getStart().getTimestamp().toNanos(), second.getStart().getTimestamp().toNanos()));
        return this;
    }

    /**
     * Entries keep their source order; each entry yields at most one adjusted copy.
     */
    public TableOfContents clip() {
        final TableOfContents newToc = new TableOfContents();
        for (TableOfContents.Entry entry : _sourceToc.asList()) {
            for (TableOfContents.Entry adjustedEntry : adjustTocEntry(entry).asSet()) {
                newToc.add(adjustedEntry);
            }
        }
        return newToc;
    }

    /**
     * Walks clips in start order, adding up the lengths of the clips passed so far. Example with
     * clips 10–20 s and 50–70 s: an entry at 55 s misses the first clip (running total 10), falls
     * in the second, and becomes 10 + (55 − 50) = 15 s. An entry at 30 s returns absent. With
     * overlapping clips, the first matching clip wins.
     */
    private Optional<TableOfContents.Entry> adjustTocEntry(TableOfContents.Entry entry) {
        long totalClippedTimeSeconds = 0;
        for (TimeRange clip : _clips) {
            if (isTimestampWithin(clip.getStart().getTimestamp(), entry.getTimestamp().getTimestamp(), clip.getEnd().getTimestamp())) {
                TableOfContents.Entry adjustedEntry = new TableOfContents.Entry(entry);
                adjustedEntry.setTimestamp(new Timestamp(
                        totalClippedTimeSeconds + (entry.getTimestamp().getTimestamp().toSeconds() - clip.getStart().getTimestamp().toSeconds()),
                        TimeUnit.SECONDS));
                return Optional.of(adjustedEntry);
            }
            // Offsets use toSeconds values, while containment is tested in nanoseconds.
            totalClippedTimeSeconds += (clip.getEnd().getTimestamp().toSeconds() - clip.getStart().getTimestamp().toSeconds());
        }
        return Optional.absent();
    }

    /**
     * Both bounds are inclusive, so an entry exactly at a clip's start or end is kept.
     */
    private static boolean isTimestampWithin(Time.VO.Timestamp start, Time.VO.Timestamp timestamp, Time.VO.Timestamp end) {
        final long startTimeNanos = start.toNanos();
        final long endTimeNanos = end.toNanos();
        final long timestampNanos = timestamp.toNanos();
        return timestampNanos >= startTimeNanos && timestampNanos <= endTimeNanos;
    }
}
