/*
 * Tests the edit task that the clip command queues: when it may run and how it reports progress.
 * Each test drives a host console over a temporary capture folder with its output discarded, then
 * reads the task back from the queue. The task must not run while a capture runs or while a source
 * asset's file is missing, and its progress is the mean of the progress reported by the clipper
 * nodes only.
 */
package cattura.configuration.media_package_editor;

import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.console.HostConsole;

import com.cattura.agents.bridge.model.GraphBuilder;
import com.cattura.agents.bridge.model.MediaProcessingModule.Session;
import com.cattura.share.processor.data_provider.elements.Asset;

import java.io.File;
import java.io.PrintStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static cattura.configuration.media_package_editor.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class MediaPackageEditTaskTest {

    @TempDir
    File _captures;

    @Test
    void runsOnlyWhileIdleAndComplete() throws Exception {
        final HostConsole console = console(_captures, new PrintStream(OutputStream.nullOutputStream()));
        console.execute("capture x");
        console.execute(CLIP);
        final MediaPackageEditTask task = (MediaPackageEditTask) tasks(console).get(0);
        // While the "capture x" capture is running the task must not run, even though every asset
        // exists.
        assertFalse(task.canRun());

        final Asset screen = (Asset) ((MediaPackageProxy) console.getFacade().retrieveProxy(MediaPackageProxy.NAME))
                .getMediaPackage("sample-lecture").getOutputs().get("screen capture").getElement();
        final String path = screen.getPath();
        // Pointing the screen capture at a file that does not exist means that, after "stop", the
        // missing asset is the only thing left that blocks the task.
        screen.setPath(path + ".missing");
        console.execute("stop");
        assertFalse(task.canRun());

        // With the capture stopped and the path restored, nothing blocks the task any more.
        screen.setPath(path);
        assertTrue(task.canRun());
    }

    @Test
    void progressIsTheAverageOfTheClipperNodes() throws Exception {
        final HostConsole console = console(_captures, new PrintStream(OutputStream.nullOutputStream()));
        final Session session = startClip(console).getSession();
        final List<GraphBuilder.Graph.Node> clippers = session.getGraph().selectNodesByPluginID(HostConsole.CLIPPER_PLUGIN_ID);
        Thread.sleep(200);
        session.report(new Session.NodeState(clippers.get(0).id(), new Session.Status(0.5)));
        session.report(new Session.NodeState(clippers.get(1).id(), new Session.Status(1.0)));
        // Node 1 is not a clipper, so its report must not count towards progress.
        session.report(new Session.NodeState(1, new Session.Status(0.0)));

        // The mean of the two clippers is (0.5 + 1.0) / 2 = 0.75; if node 1's 0.0 counted, the
        // result would be 0.5.
        assertEquals(0.75, tasks(console).get(0).getProgress().getProgress());
    }

}
