// Plain stand-in for the media engine's graph builder.
package com.cattura.agents.bridge.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import com.google.common.util.concurrent.Futures;

import lombok.Getter;

/**
 * Builds graphs of engine plug-in nodes that write to a root folder.
 */
public class GraphBuilder {

    private final MediaProcessingModule _module;
    private final File _root;

    GraphBuilder(MediaProcessingModule module, File root) {
        _module = module;
        _root = root;
    }

    /**
     * @param root The folder the graph writes to.
     * @return A builder for that folder.
     */
    public GraphBuilder get(File root) {
        return new GraphBuilder(_module, root);
    }

    /**
     * @return A new graph holding its root node, node 0.
     */
    public Graph make() {
        return new Graph();
    }

    /**
     * Nodes of engine plug-ins, each linked to its parents.
     */
    public class Graph {

        private final List<Node> _nodes = new CopyOnWriteArrayList<>();

        Graph() {
            _nodes.add(new Node(null));
        }

        /**
         * @param index A node id.
         * @return The node.
         */
        public Optional<Node> node(int index) {
            return index < _nodes.size() ? Optional.of(_nodes.get(index)) : Optional.empty();
        }

        /**
         * @param pluginId The id of a plug-in the module has.
         * @return A new node of that plug-in.
         */
        public synchronized Node add(String pluginId) {
            if (_module.getPlugin(pluginId) == null) {
                throw new IllegalArgumentException("The module has no plug-in " + pluginId);
            }
            final Node node = new Node(pluginId);
            _nodes.add(node);
            return node;
        }

        /**
         * @return The folder the graph writes to.
         */
        public File getRoot() {
            return _root;
        }

        /**
         * @param pluginId A plug-in id.
         * @return The nodes of that plug-in.
         */
        public List<Node> selectNodesByPluginID(String pluginId) {
            return _nodes.stream().filter(node -> pluginId.equals(node._pluginID)).collect(Collectors.toList());
        }

        /**
         * @return The started session.
         */
        public Future<MediaProcessingModule.Session> startCapture() {
            return Futures.immediateFuture(new MediaProcessingModule.Session(this));
        }

        @Override
        public String toString() {
            return _nodes.toString();
        }

        /**
         * A plug-in node.
         */
        public class Node {

            private final int _id = _nodes.size();
            @Getter
            private final String _pluginID;
            @Getter
            private final List<Node> _parents = new ArrayList<>();
            @Getter
            private Map<String, ?> _configuration = Map.of();
            @Getter
            private final List<String> _invokedServices = new CopyOnWriteArrayList<>();

            Node(String pluginId) {
                _pluginID = pluginId;
            }

            /**
             * @return The node's id.
             */
            public int id() {
                return _id;
            }

            /**
             * @param parents The nodes whose output this node takes.
             * @return This node.
             */
            public Node linkParents(Node... parents) {
                _parents.addAll(Arrays.asList(parents));
                return this;
            }

            /**
             * @param configuration The node's configuration.
             * @return This node.
             */
            public Node configure(Map<String, ?> configuration) {
                _configuration = configuration;
                return this;
            }

            /**
             * @param name A service name.
             * @return Whether the node's plug-in offers it.
             */
            public boolean hasService(String name) {
                return _pluginID != null && _module.getPlugin(_pluginID).getServices().contains(name);
            }

            /**
             * Invokes a service of the node's plug-in; the stand-in records the call.
             *
             * @param name A service name.
             */
            public void invokeService(String name) {
                _invokedServices.add(name);
            }

            @Override
            public String toString() {
                return _id + " " + _pluginID + " <- " + _parents.stream().map(Node::id).collect(Collectors.toList()) + " " + _configuration;
            }

        }

    }

}
