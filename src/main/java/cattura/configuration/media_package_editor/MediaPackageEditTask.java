/*
 * Runs one clipping job as a queued task: call() builds a processing graph from the session
 * builder, starts it, and then blocks until the session reports that it has terminated. Before
 * blocking it stores the clipper nodes and the media package taken from the graph, and passes the
 * started session to the caller's callback. Later session status updates feed the progress average
 * in updateProgress, and an interrupt leads to cancel(). Both of those read _clipperNodes, so they
 * depend on call() having set it first.
 */
package cattura.configuration.media_package_editor;

import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageHelper;
import cattura.agents.configuration.model.vos.tasks.MediaPackageTask;
import cattura.task_queue.vos.Progress;
import cattura.utils.data_structures.Tuple;

import com.cattura.agents.bridge.model.GraphBuilder;
import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.SettableFuture;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Task that manages media package editing.
 */
public class MediaPackageEditTask extends MediaPackageTask<MediaProcessingModule.Session> {

    private static final Set<MediaProcessingModule.Session.STATE> ALLOWED_CAPTURE_STATES = EnumSet.of(MediaProcessingModule.Session.STATE.IDLE, MediaProcessingModule.Session.STATE.PUBLISHING);
    private MediaPackageEditorSessionBuilder _sessionBuilder;
    private MediaPackage _mediaPackage;
    private MediaProcessingModule.Session _session;
    private Consumer<MediaProcessingModule.Session> _onSessionStart;
    private CaptureStateProxy.CaptureState _captureState;
    private List<GraphBuilder.Graph.Node> _clipperNodes;
    /**
     * Holds the latest state for each clipper node, keyed by node id. It is a concurrent map
     * because session callbacks write to it. Only nodes that have already reported count towards
     * progress.
     */
    private Map<Integer, MediaProcessingModule.Session.NodeState> _nodeStatuses = Maps.newConcurrentMap();

    /**
     * Creates a new instance of this task.
     *
     * @param sessionBuilder {@link cattura.configuration.media_package_editor.MediaPackageEditorSessionBuilder}
     * @param onSessionStart A function that will be invoked when the editing session is started.
     * @param captureState   {@link cattura.agents.configuration.model.proxies.capture.CaptureStateProxy.CaptureState}
     */
    public MediaPackageEditTask(MediaPackageEditorSessionBuilder sessionBuilder, Consumer<MediaProcessingModule.Session> onSessionStart, CaptureStateProxy.CaptureState captureState) {
        super(null);
        this.setTitle("Clip " + sessionBuilder.getMediaPackage().getTitle() + " to " + sessionBuilder.getTitle());
        _sessionBuilder = sessionBuilder;
        _onSessionStart = onSessionStart;
        _captureState = captureState;
    }

    /**
     * Gets {@link MediaPackage} instance that was worked on.
     *
     * @return {@link MediaPackage} instance.
     */
    public MediaPackage getMediaPackage() {
        // Stays null until call() has started the session and read the package from its graph.
        return _mediaPackage;
    }

    public boolean canRun() {
        // With no capture state the check is skipped, so only the completeness of the source
        // package decides.
        if (_captureState != null && !ALLOWED_CAPTURE_STATES.contains(_captureState.getState())) {
            return false;
        }
        MediaPackageHelper helper = new MediaPackageHelper(_sessionBuilder.getMediaPackage());
        return helper.isComplete();
    }

    @Override
    @SuppressWarnings("unchecked")
    public MediaProcessingModule.Session call() throws Exception {
        Tuple.TwoTuple<GraphBuilder.Graph, List<GraphBuilder.Graph.Node>> output = _sessionBuilder.buildGraph();
        GraphBuilder.Graph graph = output.first();
        // Set before the capture starts, so progress updates and cancel() can match and reach
        // these nodes.
        _clipperNodes = output.second();
        // Blocks until the graph's capture start future completes.
        _session = graph.startCapture().get();
        _mediaPackage = MediaPackage.Util.fromGraph(graph);
        _onSessionStart.accept(_session);
        SettableFuture<MediaProcessingModule.Session> retval = SettableFuture.create();
        // The returned future completes with the session once it terminates, which makes call()
        // wait for the whole clipping job.
        _session.onSessionTerminated(retval::set);
        _session.onStatusUpdate(this::updateProgress);
        try {
            return retval.get();
        } catch (InterruptedException interrupted) {
            // Stops the session and the clipper nodes before rethrowing, so the task reports the
            // interruption.
            cancel();
            throw interrupted;
        }
    }

    /**
     * Cancels running task.
     */
    private void cancel() {
        // The session is stopped first, and then each clipper node that offers a "cancel" service
        // is told to cancel.
        _session.stop();
        _clipperNodes.stream()
                .filter(node -> node.hasService("cancel"))
                .forEach(node -> node.invokeService("cancel"));
    }

    /**
     * Processes another update received from the {@link MediaProcessingModule.Session}.
     *
     * @param nodeState {@link MediaProcessingModule.Session.NodeState}
     */
    private void updateProgress(MediaProcessingModule.Session.NodeState nodeState) {
        // Status updates from nodes that are not clipper nodes are ignored.
        _clipperNodes.stream()
                .filter(node -> node.id() == nodeState.getNodeID())
                .findFirst()
                .ifPresent(node -> {
                    _nodeStatuses.put(nodeState.getNodeID(), nodeState);
                    double totalProgress = 0;
                    for (MediaProcessingModule.Session.NodeState status : _nodeStatuses.values()) {
                        totalProgress += status.getState().getProgress();
                    }
                    // Progress is the average over the nodes that have reported. For example,
                    // reports of 0.5 and 1.0 give 0.75. If only one of two nodes has reported 0.4,
                    // progress shows 0.4.
                    super.updateProgress(new Progress(totalProgress / _nodeStatuses.size(), "Clipping video"));
                });
    }

}
