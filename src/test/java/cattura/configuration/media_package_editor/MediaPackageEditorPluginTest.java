/*
 * Tests the clip command end to end through the host console: the new package it writes, the
 * refusals that queue nothing, and how clipping interacts with captures and low disk space.
 * Console output is collected into a buffer, and the tests assert on the printed lines. Effects
 * that happen on other threads are polled with waitFor.
 */
package cattura.configuration.media_package_editor;

import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.console.HostConsole;
import cattura.task_queue.vos.Task;

import com.cattura.agents.bridge.model.GraphBuilder;
import com.cattura.agents.bridge.model.MediaProcessingModule.Session.STATE;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.TableOfContents;
import com.cattura.share.processor.data_provider.elements.Transcript;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static cattura.configuration.media_package_editor.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class MediaPackageEditorPluginTest {

    @TempDir
    File _captures;

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty buffer.
     */
    private final ByteArrayOutputStream _out = new ByteArrayOutputStream();

    private HostConsole console() throws Exception {
        return TestSupport.console(_captures, new PrintStream(_out, true));
    }

    @Test
    void clipMakesTheRetimedPackage() throws Exception {
        final HostConsole console = console();
        // The %s takes the source title, so the clip that names no title gets "Copy of Sample
        // lecture".
        console.execute("set default-title-format Copy of %s");
        // Without this setting the second clip would be refused while the first runs, as
        // refusesASecondEditWhileOneRuns shows.
        console.execute("set allow-concurrent-edits true");
        console.execute(CLIP + " Lecture highlights");
        console.execute(CLIP);
        // The package files read below exist only once both tasks have ended.
        console.awaitTasks();

        // After the load line, the two "true" lines answer the two clip commands; the set commands
        // print nothing.
        assertTrue(_out.toString().startsWith("loaded sample-lecture: Sample lecture\ntrue\ntrue\n"));
        assertTrue(_out.toString().contains("EMIT_EVENT"));
        final List<Task<?>> tasks = tasks(console);
        // Tasks come back in the order they were queued, so the titled clip comes first.
        assertEquals(List.of("Clip Sample lecture to Lecture highlights", "Clip Sample lecture to Copy of Sample lecture"),
                tasks.stream().map(Task::getTitle).collect(Collectors.toList()));

        final File root = ((MediaPackageEditTask) tasks.get(0)).getMediaPackage().getRoot();
        final Transcript transcript = Element.GSON.fromJson(Files.readString(new File(root, "transcript.json").toPath()), Transcript.class);
        // The kept words are laid back to back from 0 across both clips, with the spaces kept as
        // "_"; TranscriptClipperTest traces the retiming in detail.
        assertEquals("everyone 0-900, _ 900-1000, today 1000-1900, _ 1900-2000, we 2000-2900, _ 2900-3000, begin 3000-3900, _ 3900-4000, now 4000-4900",
                TranscriptClipperTest.words(transcript));
        // The highlight is reindexed to the new transcript's word indexes.
        assertEquals("0-2", TranscriptClipperTest.highlights(transcript));
        final TableOfContents toc = Element.GSON.fromJson(Files.readString(new File(root, "toc_camera.json").toPath()), TableOfContents.class);
        // Table of contents timestamps are in the new package's timeline, and entries outside the
        // clips are dropped.
        assertEquals(List.of("Introduction 0", "Summary 4000"), toc.asList().stream()
                .map(entry -> entry.getTitle() + " " + entry.getTimestamp().getTimestamp().toMillis()).collect(Collectors.toList()));
        assertTrue(new File(root, "screenshots/camera/slide1.png").isFile());
        // The entry's screenshot path points into the new package's folder, not into the source's.
        assertEquals(new File(root, "screenshots/camera/slide3.png").getPath(), toc.asList().get(1).getScreenshot().getPath());
    }

    @Test
    void refusesWithoutQueueing() throws Exception {
        final HostConsole console = console();
        // An unknown package id is refused.
        console.execute("clip unknown true []");
        // The watcher reports low disk when usable space is below the threshold, so Long.MAX_VALUE
        // makes the next clip be refused.
        console.execute("lowdisk " + Long.MAX_VALUE);
        console.execute(CLIP);
        // Usable space is never below 0, so this threshold stops disk space from blocking.
        console.execute("lowdisk 0");
        // A clipper plug-in id the module does not know also makes the clip be refused.
        console.execute("set clipper-plugin-id missing.Clipper");
        console.execute(CLIP);

        // The lines after the load line are: false for the unknown package, then the disk message
        // and false, then false for the unknown clipper.
        assertEquals("false\ndisk space low\nfalse\nfalse\n", _out.toString().substring(_out.toString().indexOf('\n') + 1));
        // None of the refusals left a task in the queue.
        assertTrue(tasks(console).isEmpty());
    }

    @Test
    void refusesASecondEditWhileOneRuns() throws Exception {
        final HostConsole console = console();
        startClip(console);
        // Concurrent edits are not enabled here, so this second clip is refused and only the first
        // task stays queued.
        console.execute(CLIP);

        assertTrue(_out.toString().contains("\nfalse\n"));
        assertEquals(1, tasks(console).size());
    }

    @Test
    void manualCaptureIsVetoedWhileClipping() throws Exception {
        final HostConsole console = console();
        startClip(console);
        // The manual capture is vetoed and the capture state stays IDLE.
        console.execute("capture x");

        assertTrue(_out.toString().contains("capture vetoed: Cannot capture because a clipping session is in progress."));
        assertEquals(STATE.IDLE, captureState(console).getState());
    }

    @Test
    void scheduledCaptureCancelsTheEdit() throws Exception {
        final HostConsole console = console();
        final CaptureStateProxy.SessionState session = startClip(console);
        // A scheduled capture goes ahead instead of being vetoed, and cancels the running edit.
        console.execute("capture x scheduled");

        assertTrue(_out.toString().contains("capture starts"));
        assertCancelled(session);
    }

    @Test
    void captureWhileEditingAllowed() throws Exception {
        final HostConsole console = console();
        // With this set, neither the scheduled nor the manual capture is vetoed, and the edit runs
        // to its end.
        console.execute("set allow-capture-while-editing true");
        final CaptureStateProxy.SessionState session = startClip(console);
        console.execute("capture x scheduled");
        console.execute("capture y");
        console.awaitTasks();

        waitFor(() -> _out.toString().contains("done"));
        assertFalse(_out.toString().contains("vetoed"));
        // The session ends IDLE rather than in the CAPTURE_STOPPING state that a cancelled edit
        // leaves.
        assertEquals(STATE.IDLE, session.getState());
    }

    @Test
    void lowDiskSpaceCancelsTheEdit() throws Exception {
        final HostConsole console = console();
        final CaptureStateProxy.SessionState session = startClip(console);
        // Disk space turning low while the edit runs cancels it.
        console.execute("lowdisk " + Long.MAX_VALUE);

        assertCancelled(session);
    }

    /**
     * Waits until every clipper node has had "cancel" invoked, then for "cancelled" to be printed
     * and the engine session to be IDLE. The recorded state is CAPTURE_STOPPING because
     * SessionState answers a state set by update before the session's own state.
     */
    private void assertCancelled(CaptureStateProxy.SessionState session) throws Exception {
        final List<GraphBuilder.Graph.Node> clippers = session.getSession().getGraph().selectNodesByPluginID(HostConsole.CLIPPER_PLUGIN_ID);
        waitFor(() -> clippers.stream().allMatch(node -> node.getInvokedServices().contains("cancel")));
        waitFor(() -> _out.toString().contains("cancelled") && session.getSession().getState() == STATE.IDLE);
        assertEquals(STATE.CAPTURE_STOPPING, session.getState());
    }

}
