// Plain stand-in for the host agent's media package: the maker's package with an id, a title and a folder.
package cattura.agents.configuration.model.vos.capture;

import com.cattura.agents.bridge.model.GraphBuilder;
import com.cattura.share.processor.data_provider.Element;

import java.io.File;
import java.util.Optional;

import lombok.Getter;

/**
 * A recorded media package in its folder.
 */
@Getter
public class MediaPackage extends com.cattura.share.processor.data_provider.media_package.MediaPackage {

    private final String _ID;
    private final String _title;
    private final File _root;

    /**
     * @param id    The package id.
     * @param title Its title.
     * @param root  Its folder.
     */
    public MediaPackage(String id, String title, File root) {
        _ID = id;
        _title = title;
        _root = root;
    }

    /**
     * Sentinel packages.
     */
    public interface Option {

        /**
         * What is answered for an unknown package.
         */
        MediaPackage INVALID = new MediaPackage(null, null, null);

    }

    /**
     * Package factories.
     */
    public static final class Util {

        private Util() {
        }

        /**
         * @param graph An engine graph.
         * @return The package made in the graph's root, its outputs the elements its nodes are configured with.
         */
        public static MediaPackage fromGraph(GraphBuilder.Graph graph) {
            final MediaPackage mediaPackage = new MediaPackage(graph.getRoot().getName(), null, graph.getRoot());
            Optional<GraphBuilder.Graph.Node> node;
            for (int i = 0; (node = graph.node(i)).isPresent(); i++) {
                node.get().getConfiguration().values().stream().filter(Element.class::isInstance).map(Element.class::cast)
                        .forEach(element -> mediaPackage.getOutputs().put(element.getID(), new Output(element)));
            }
            return mediaPackage;
        }

    }

}
