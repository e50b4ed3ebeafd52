/*
 * Tests the transcript clipper. Words overlapping a clip are kept, trimmed to the clip and laid
 * back to back from 0, and highlights are reindexed to the kept words. Clips are taken in order of
 * their start. Helpers build a one-sentence transcript from a compact spec and render words and
 * highlights as strings; the plugin test reuses words and highlights.
 */
package cattura.configuration.media_package_editor;

import com.cattura.share.processor.data_provider.elements.Highlight;
import com.cattura.share.processor.data_provider.elements.Monologue;
import com.cattura.share.processor.data_provider.elements.Sentence;
import com.cattura.share.processor.data_provider.elements.TimeRange;
import com.cattura.share.processor.data_provider.elements.Transcript;
import com.cattura.share.processor.data_provider.elements.Word;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static cattura.configuration.media_package_editor.TestSupport.clip;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TranscriptClipperTest {

    /**
     * Five 900 ms words, each followed by a 100 ms space; counting spaces, the indexes run from 0
     * to 8.
     */
    private static final String WORDS = "w0 0 900, _ 900 1000, w1 1000 1900, _ 1900 2000, w2 2000 2900, _ 2900 3000, w3 3000 3900, _ 3900 4000, w4 4000 4900";

    @Test
    void retimesKeptWordsBackToBack() {
        final Transcript clipped = clipped(transcript(WORDS, new Highlight(2, 2)), clip(500, 2500), clip(3500, 4500));

        // Clip 500–2500 maps w0 500–900 to 0–400 and trims w2 to 2000–2500, giving 1500–2000. Clip
        // 3500–4500 then starts at 2000, so w4 4000–4500 becomes 2500–3000.
        assertEquals("w0 0-400, _ 400-500, w1 500-1400, _ 1400-1500, w2 1500-2000, w3 2000-2400, _ 2400-2500, w4 2500-3000", words(clipped));
        // Highlight 2 is w1, which keeps index 2 because w0 and its space survive before it.
        assertEquals("2-2", highlights(clipped));
        // The count includes spaces: 8 items are kept, and the space at 2900–3000 is dropped.
        assertEquals(8, clipped.getMetadata().getNumWords());
        // 3000 ms of kept time divided by 8 words gives 375.
        assertEquals(375, clipped.getMetadata().getAverageWordDurationMs());
        // b lies outside both clips. c sits 100 ms into a clip that follows 400 ms of kept time,
        // so it lands at 500; the gaps inside clips are kept.
        assertEquals("a 0-300, c 500-800", words(clipped(transcript("a 0 300, b 600 900, c 1200 1500, d 1800 2100"), clip(0, 400), clip(1100, 1600))));
    }

    @Test
    void reindexesHighlightsToTheKeptWords() {
        // A clip covering everything leaves every index unchanged.
        assertEquals("6-8", highlights(clipped(transcript(WORDS, new Highlight(6, 8)), clip(0, 10000))));
        // The kept indexes are 0, 1, 2, 6, 7 and 8, renumbered 0 to 5. Highlight 4 (w2) is
        // dropped, and highlight 8 becomes 5.
        assertEquals("5-5", highlights(clipped(transcript(WORDS, new Highlight(4, 4), new Highlight(8, 8)), clip(0, 1900), clip(3000, 5000))));
        // Highlight 0–2 survives as is, and 6 becomes 3.
        assertEquals("0-2, 3-3", highlights(clipped(transcript(WORDS, new Highlight(0, 2), new Highlight(6, 6)), clip(0, 1900), clip(3000, 5000))));
    }

    @Test
    void trimsWordsHoldingAWholeClipAndOrdersClipsByTheirStart() {
        final String words = "a 0 300, b 300 600, c 600 900, d 900 1200";

        // Words that only touch a clip's edge are dropped, and a word spanning exactly one clip is
        // kept.
        assertEquals("b 0-300, d 300-600", words(clipped(transcript(words), clip(300, 600), clip(900, 1200))));
        // The clips are given out of order, yet a comes first.
        assertEquals("a 0-300, c 300-600", words(clipped(transcript(words), clip(600, 900), clip(0, 300))));
    }

    private static Transcript clipped(Transcript transcript, TimeRange... clips) {
        return new TranscriptClipper(transcript).withClips(List.of(clips)).clip();
    }

    /**
     * One sentence of words given as "text startMs endMs", "_" for a space.
     */
    private static Transcript transcript(String words, Highlight... highlights) {
        final List<Word> sentence = new ArrayList<>();
        for (String spec : words.split(", ")) {
            final String[] parts = spec.split(" ");
            final Word word = new Word();
            word.setText(parts[0]);
            // A "_" word becomes a space, and its text stays "_".
            word.setSpace("_".equals(parts[0]));
            word.setStartMs(Integer.parseInt(parts[1]));
            word.setEndMs(Integer.parseInt(parts[2]));
            word.setSpokenEndMs(word.getEndMs());
            sentence.add(word);
        }
        // One monologue with speaker "A" and empty metadata, so the clipper fills in the counts.
        return new Transcript(new Transcript.Metadata(), List.of(new Monologue("A", List.of(new Sentence(sentence)))), List.of(highlights));
    }

    static String words(Transcript transcript) {
        // Flattens the words across monologues and sentences, printing spaces as "_".
        return transcript.getMonologues().stream().flatMap(monologue -> monologue.getSentences().stream()).flatMap(sentence -> sentence.getWords().stream())
                .map(word -> (word.isSpace() ? "_" : word.getText()) + " " + word.getStartMs() + "-" + word.getEndMs()).collect(Collectors.joining(", "));
    }

    static String highlights(Transcript transcript) {
        return transcript.getHighlights().stream().map(highlight -> highlight.getStartWordIndex() + "-" + highlight.getEndWordIndex()).collect(Collectors.joining(", "));
    }

}
