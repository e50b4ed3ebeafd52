/*
 * Builds a new transcript that keeps only the words inside a set of time ranges and closes up the
 * time between them. The constructor takes the source, withClips() stores a sorted copy of the
 * ranges, and clip() walks every source word once while stepping through the ranges in parallel.
 * Kept words are copied by newWord(), shifted back by the cut-out time and trimmed at range edges.
 * Highlights are re-indexed onto the kept words, and the metadata counts are recomputed.
 */
package cattura.configuration.media_package_editor;

import com.cattura.share.processor.data_provider.elements.Highlight;
import com.cattura.share.processor.data_provider.elements.Monologue;
import com.cattura.share.processor.data_provider.elements.Sentence;
import com.cattura.share.processor.data_provider.elements.TimeRange;
import com.cattura.share.processor.data_provider.elements.Transcript;
import com.cattura.share.processor.data_provider.elements.Word;
import com.google.common.collect.Lists;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TranscriptClipper {
    private final Transcript _srcTranscript;
    /**
     * With no clips set, clip() returns the source transcript itself rather than a new one.
     */
    private List<TimeRange> _clips = Collections.EMPTY_LIST;

    public TranscriptClipper(Transcript srcTranscript) {
        _srcTranscript = srcTranscript;
    }

    /**
     * Copies the given ranges, so later changes to the caller's collection do not affect clipping,
     * and returns this so it can be chained before clip().
     */
    public TranscriptClipper withClips(Collection<TimeRange> clips) {
        _clips = Lists.newArrayList(clips);
        // Clips are walked in this order by clip(), which assumes ascending starts.
        Collections.sort(_clips, (first, second) -> Long.compare(first.getStart().getTimestamp().toNanos(), second.getStart().getTimestamp().toNanos()));
        return this;
    }

    @Data
    @AllArgsConstructor
    private static class WordIndex {
        private int _srcWordIndex;
        private Word _word;
    }
    
    /**
     * One pass: clipIndex only moves forward, so each word is matched against the current clip
     * alone.
     */
    public Transcript clip() {
        if (_clips.isEmpty())
            return _srcTranscript;

        int clipIndex = 0;
        int numClips = _clips.size();
        List<Highlight> highlights = new ArrayList<>();
        Highlight highlight = null;
        int highlightIndex = 0;
        int numHighlights = _srcTranscript.getHighlights().size();
        // Sum of the gaps cut out between clips so far; kept words are shifted back by it.
        int totalGapMs = 0;
        // Index of the first clip whose gap is not yet in totalGapMs.
        int gapClipIndex = 0;
        
        // srcWordIndex counts source words seen, in step with source highlight indexes; wordIndex
        // counts kept words and is what output highlights hold.
        int srcWordIndex = 0;
        int wordIndex = 0;
        int totalNumWords = 0;
        int totalNumErrs = 0;
        long totalWordDurMs = 0;

        List<Monologue> monologues = new ArrayList<>();
        scanSrcTranscript_monologues:
        for (Monologue srcMonologue : _srcTranscript.getMonologues()) {
            List<Sentence> sentences = new ArrayList<>();
            scanSrcMonologue_sentences:
            for (Sentence srcSentence : srcMonologue.getSentences()) {
                List<Word> words = new ArrayList<>();
                scanSrcSentence_words:
                for (int i =0; i < srcSentence.getWords().size() && clipIndex < numClips; i++) {
                    Word srcWord = srcSentence.getWords().get(i);
                    int srcWordStartMs = srcWord.getStartMs();
                    int srcWordEndMs = srcWord.getEndMs();
                    TimeRange clip = _clips.get(clipIndex);
                    int clipStartMs = (int)clip.getStart().getTimestamp().toMillis();
                    int clipEndMs = (int)clip.getEnd().getTimestamp().toMillis();
                    // Touching edges count as outside: a word ending exactly at the clip start, or
                    // starting exactly at its end, is not kept.
                    boolean isWordOutsideClip = srcWordEndMs <= clipStartMs || srcWordStartMs >= clipEndMs;
                    if (isWordOutsideClip) {
                        // A word at or past the clip's end moves on to the next clip and is checked again.
                        if (srcWordStartMs >= clipEndMs) {
                            clipIndex++;
                            i--;
                        } else
                            srcWordIndex++;
                        continue scanSrcSentence_words;
                    }
                    
                    boolean isWordOverlapClipStart = clipStartMs >= srcWordStartMs && clipStartMs <= srcWordEndMs;
                    boolean isWordOverlapClipEnd = clipEndMs >= srcWordStartMs && clipEndMs <= srcWordEndMs;
                    // The gaps before this clip are added at its first kept word, which may start after it.
                    while (gapClipIndex <= clipIndex) {
                        // For clips 1000–2000 and 5000–6000 ms, the gaps are 1000 and 3000, so a
                        // word at 5200–5500 becomes 1200–1500 after the 4000 ms shift.
                        int gapMs = ((int)_clips.get(gapClipIndex).getStart().getTimestamp().toMillis() - prevClipEndMs(gapClipIndex));
                        totalGapMs += gapMs;
                        gapClipIndex++;
                    }
                    Word newWord = newWord(srcWord, totalGapMs);
                    // A word straddling the clip start is cut to begin there: a word at 900–1200
                    // with clip 1000–2000 shifts to -100, and adding the 100 ms overlap makes it
                    // start at 0.
                    if (isWordOverlapClipStart) {
                        int overlapMs = clipStartMs - srcWordStartMs;
                        newWord.setStartMs(newWord.getStartMs() + overlapMs);
                    }
                    if (isWordOverlapClipEnd){
                        // End and spoken end are pulled back by how far the word runs past the
                        // clip end, so the kept part stops at the boundary.
                        int overlapMs = srcWordEndMs - clipEndMs;
                        newWord.setEndMs(newWord.getEndMs() - overlapMs);
                        newWord.setSpokenEndMs(newWord.getSpokenEndMs() - overlapMs);
                        // A word reaching the clip end moves on to the next clip.
                        clipIndex++;
                    }

                    // Tag words count as errors and are left out of the word count and the average
                    // duration.
                    if (newWord.isTag())
                        totalNumErrs++;
                    else {
                        totalNumWords++;
                        totalWordDurMs += newWord.getSpokenEndMs() - newWord.getStartMs();
                    }

                    // Source highlights are taken in order, one at a time. Output highlights hold
                    // indexes into the kept words, not the source words. The word that closes one
                    // highlight is checked for the next.
                    if (highlight != null && !isWordWithinHighlight(srcWordIndex, highlightIndex)) {
                        highlights.add(highlight);
                        highlight = null;
                        highlightIndex++;
                    }
                    if (highlight == null) {
                        // Highlights whose words were all cut out are passed over.
                        while (highlightIndex < numHighlights && _srcTranscript.getHighlights().get(highlightIndex).getEndWordIndex() < srcWordIndex) {
                            highlightIndex++;
                        }
                        boolean hasMoreHighlights = highlightIndex < numHighlights;
                        if (hasMoreHighlights && highlight == null && isWordWithinHighlight(srcWordIndex, highlightIndex)) {
                            highlight = new Highlight();
                            highlight.setStartWordIndex(wordIndex);
                            highlight.setEndWordIndex(wordIndex);
                        }
                    }
                    else {
                        highlight.setEndWordIndex(wordIndex);
                    }
                    
                    words.add(newWord);
                    srcWordIndex++;
                    wordIndex++;
                }
                // Sentences with no kept words are dropped, and so are monologues left with no
                // sentences.
                if (words.isEmpty())
                    continue scanSrcMonologue_sentences;

                sentences.add(new Sentence(words));
            }
            if (sentences.isEmpty())
                continue scanSrcTranscript_monologues;

            monologues.add(new Monologue(srcMonologue.getSpeakerName(), sentences));
        }
        // A highlight still open after the last kept word ends with it.
        if (highlight != null)
            highlights.add(highlight);
        Transcript.Metadata metadata = new Transcript.Metadata();
        metadata.setNumWords(totalNumWords);
        metadata.setNumErr(totalNumErrs);
        // Integer division of summed spoken length by the word count; 0 when no non-tag word was
        // kept, which avoids dividing by zero.
        metadata.setAverageWordDurationMs(totalNumWords == 0 ? 0 : (int)(totalWordDurMs / totalNumWords));
        return new Transcript(metadata, monologues, highlights);
    }

    /**
     * Both bounds are inclusive, so a highlight whose start and end index are equal covers exactly
     * one word.
     */
    private boolean isWordWithinHighlight(int srcWordIndex, int highlightIndex) {
        Highlight srcHighlight = _srcTranscript.getHighlights().get(highlightIndex);
        return srcWordIndex >= srcHighlight.getStartWordIndex() && srcWordIndex <= srcHighlight.getEndWordIndex();
    }

    /**
     * Builds a separate Word from the source's text, space and tag flags, subtracting adjustMs
     * from start, end and spoken end, so clip() can trim it without touching the source.
     */
    public static Word newWord(Word srcWord, int adjustMs) {
        Word word = new Word();
        word.setSpace(srcWord.isSpace());
        word.setTag(srcWord.isTag());
        word.setText(srcWord.getText());
        word.setStartMs(srcWord.getStartMs() - adjustMs);
        word.setEndMs(srcWord.getEndMs() - adjustMs);
        word.setSpokenEndMs(srcWord.getSpokenEndMs() - adjustMs);
        return word;
    }

    /**
     * Returns 0 for the first clip, so the first gap equals that clip's start and the output
     * timeline begins at 0.
     */
    private int prevClipEndMs(int index) {
        if (index == 0)
            return 0;

        return (int)_clips.get(index - 1).getEnd().getTimestamp().toMillis();
    }
}
