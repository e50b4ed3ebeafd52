/*
 * Tests the table of contents clipper. The entries that fall inside a clip are kept and retimed
 * into the clipped timeline, and the others are dropped. A helper builds entries at 15, 30 and 55
 * s and answers the kept entries' new seconds.
 */
package cattura.configuration.media_package_editor;

import com.cattura.share.processor.data_provider.elements.TableOfContents;
import com.cattura.share.processor.data_provider.elements.TimeRange;
import com.cattura.share.processor.data_provider.elements.Timestamp;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static cattura.configuration.media_package_editor.TestSupport.clip;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TableOfContentsClipperTest {

    @Test
    void retimesEntriesInsideClipsAndDropsTheOthers() {
        // Sorted by start, 10–20 s keeps 15 s as 5 s, and 50–70 s follows 10 s of kept time, so 55
        // s becomes 10 + 5 = 15 s; 30 s lies in neither clip.
        assertEquals(List.of(5L, 15L), clipEntries(clip(50000, 70000), clip(10000, 20000)));
    }

    @Test
    void keepsClipsStartingInTheSameSecond() {
        // Both clips start in second 10, and the expected 5, 20 and 45 are each entry's distance
        // from 10 s.
        assertEquals(List.of(5L, 20L, 45L), clipEntries(clip(10000, 10400), clip(10500, 60000)));
    }

    /**
     * Clips entries at 15 s, 30 s and 55 s; answers the kept entries' seconds.
     */
    private static List<Long> clipEntries(TimeRange... clips) {
        final TableOfContents toc = new TableOfContents();
        for (long seconds : new long[]{15, 30, 55}) {
            toc.add(new TableOfContents.Entry("camera", "At " + seconds, new Timestamp(seconds, TimeUnit.SECONDS), null));
        }
        return new TableOfContentsClipper(toc).withClips(List.of(clips)).clip().asList().stream()
                .map(entry -> entry.getTimestamp().getTimestamp().toSeconds()).collect(Collectors.toList());
    }

}
