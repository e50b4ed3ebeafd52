// Plain stand-in for the media engine: a registry of plug-ins and sessions that report progress but do no media work.
package com.cattura.agents.bridge.model;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.Value;

/**
 * The engine's plug-ins, by id, and the builder of its graphs.
 */
public class MediaProcessingModule {

    private static final Logger LOGGER = Logger.getLogger(MediaProcessingModule.class.getName());

    private final Map<String, Plugin> _plugins = new ConcurrentHashMap<>();

    /**
     * @param pluginId The id of a plug-in the engine has.
     * @param services The services it offers.
     * @return This module.
     */
    public MediaProcessingModule withPlugin(String pluginId, String... services) {
        _plugins.put(pluginId, new Plugin(pluginId, Set.of(services)));
        return this;
    }

    /**
     * @return A builder of graphs of this module's plug-ins.
     */
    public GraphBuilder getGraphBuilder() {
        return new GraphBuilder(this, null);
    }

    /**
     * @param pluginId A plug-in id.
     * @return The plug-in, or null when the module lacks it.
     */
    public Plugin getPlugin(String pluginId) {
        return _plugins.get(pluginId);
    }

    /**
     * An engine plug-in and its services.
     */
    @Value
    public static class Plugin {

        String _ID;
        Set<String> _services;

    }

    /**
     * A running graph. It reports each node's progress, 0.5 and then 1.0, a second apart, then ends.
     */
    public static class Session {

        /**
         * The states of a session, and of the host's capture.
         */
        public enum STATE { IDLE, CAPTURING, CAPTURE_STOPPING, PUBLISHING }

        /**
         * A node's progress report.
         */
        @Value
        public static class NodeState {

            int _nodeID;
            Status _state;

        }

        /**
         * A node's progress, from 0 to 1.
         */
        @Value
        public static class Status {

            double _progress;

        }

        @Getter
        private final GraphBuilder.Graph _graph;
        @Getter
        private volatile STATE _state = STATE.CAPTURING;
        private final List<Consumer<NodeState>> _statusListeners = new CopyOnWriteArrayList<>();
        private final List<Consumer<Session>> _terminatedListeners = new CopyOnWriteArrayList<>();
        private final Thread _thread = new Thread(this::run, "session");

        Session(GraphBuilder.Graph graph) {
            _graph = graph;
            LOGGER.info(() -> "Session started in " + graph.getRoot() + " with nodes " + graph);
            _thread.setDaemon(true);
            _thread.start();
        }

        /**
         * @return The folder the session writes to.
         */
        public File getRoot() {
            return _graph.getRoot();
        }

        /**
         * Ends the session at once.
         */
        public void stop() {
            _thread.interrupt();
        }

        /**
         * @param listener Called with each progress report.
         */
        public void onStatusUpdate(Consumer<NodeState> listener) {
            _statusListeners.add(listener);
        }

        /**
         * @param listener Called when the session ends, at once when it has ended.
         */
        public synchronized void onSessionTerminated(Consumer<Session> listener) {
            if (_state == STATE.IDLE) {
                listener.accept(this);
            } else {
                _terminatedListeners.add(listener);
            }
        }

        /**
         * Sends a node's progress report to the listeners.
         *
         * @param nodeState The report.
         */
        public void report(NodeState nodeState) {
            _statusListeners.forEach(listener -> listener.accept(nodeState));
        }

        private void run() {
            try {
                for (double progress : new double[]{0.5, 1.0}) {
                    Thread.sleep(1000);
                    Optional<GraphBuilder.Graph.Node> node;
                    for (int i = 1; (node = _graph.node(i)).isPresent(); i++) {
                        report(new NodeState(node.get().id(), new Status(progress)));
                    }
                }
            } catch (InterruptedException stopped) {
                LOGGER.info(() -> "Session stopped in " + _graph.getRoot());
            }
            synchronized (this) {
                _state = STATE.IDLE;
            }
            _terminatedListeners.forEach(listener -> listener.accept(this));
        }

    }

}
