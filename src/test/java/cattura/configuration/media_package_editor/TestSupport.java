/*
 * Holds the helpers the tests share: a host console over a capture folder with the sample package
 * loaded, clip ranges in milliseconds, and reads of the task queue and the capture state. waitFor
 * polls for effects that happen on other threads.
 */
package cattura.configuration.media_package_editor;

import cattura.agents.configuration.model.proxies.TaskQueueProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.console.HostConsole;
import cattura.task_queue.vos.Task;

import com.cattura.share.processor.data_provider.elements.TimeRange;
import com.cattura.share.processor.data_provider.elements.Timestamp;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Set-up shared by the tests: the host console on the sample package, clips and waiting.
 */
final class TestSupport {

    /**
     * The command holds the package id, a flag, and a JSON list of two ranges in ms, 1000–4000 and
     * 8000–10000.
     */
    static final String CLIP = "clip sample-lecture true [{\"start\":1000,\"end\":4000},{\"start\":8000,\"end\":10000}]";

    private TestSupport() {
    }

    static HostConsole console(File captures, PrintStream out) throws Exception {
        final HostConsole console = new HostConsole(captures, out);
        // The manifest path is relative, so it resolves against the working directory.
        console.load(new File("stubs/sample/mediapackage.json"));
        return console;
    }

    static TimeRange clip(long startMs, long endMs) {
        return new TimeRange(new Timestamp(startMs, TimeUnit.MILLISECONDS), new Timestamp(endMs, TimeUnit.MILLISECONDS));
    }

    /**
     * Copies the queue's snapshot keys into a list, in the order the tasks were queued.
     */
    static List<Task<?>> tasks(HostConsole console) {
        return new ArrayList<>(((TaskQueueProxy) console.getFacade().retrieveProxy(TaskQueueProxy.NAME)).getTasks().keySet());
    }

    static CaptureStateProxy.CaptureState captureState(HostConsole console) {
        return ((CaptureStateProxy) console.getFacade().retrieveProxy(CaptureStateProxy.NAME)).getCaptureState();
    }

    /**
     * Sends the sample clip and waits until its session runs.
     */
    static CaptureStateProxy.SessionState startClip(HostConsole console) throws Exception {
        console.execute(CLIP);
        // The clip's session shows up in the capture state only after the command returns, so this
        // waits for it.
        waitFor(() -> !captureState(console).getAllSessions().isEmpty());
        return captureState(console).getAllSessions().get(0);
    }

    /**
     * Polls up to 100 times 50 ms, about 5 s, then checks once more so that a timeout fails the
     * test instead of returning quietly.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

}
