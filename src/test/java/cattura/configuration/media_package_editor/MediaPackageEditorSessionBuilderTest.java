/*
 * Tests the builder that turns a media package, clips and output settings into an engine graph.
 * setUp loads the sample package, adds a Metadata output named "internal" and configures the
 * builder with one clip from 1000 to 4000 ms. buildGraph answers a pair: first the graph, second
 * its clipper nodes. The describe helper flattens the graph into strings so that a whole graph can
 * be compared as a single list.
 */
package cattura.configuration.media_package_editor;

import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.console.HostConsole;

import com.cattura.agents.bridge.model.GraphBuilder.Graph;
import com.cattura.agents.bridge.model.GraphBuilder.Graph.Node;
import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Metadata;
import com.cattura.share.processor.data_provider.forms.ElementList;

import java.awt.Dimension;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static cattura.configuration.media_package_editor.TestSupport.clip;
import static org.junit.jupiter.api.Assertions.*;

class MediaPackageEditorSessionBuilderTest {

    @TempDir
    File _captures;

    private MediaProcessingModule _module;
    private MediaPackageEditorSessionBuilder _builder;

    @BeforeEach
    void setUp() throws Exception {
        final HostConsole console = TestSupport.console(_captures, new PrintStream(OutputStream.nullOutputStream()));
        final MediaPackage mediaPackage = ((MediaPackageProxy) console.getFacade().retrieveProxy(MediaPackageProxy.NAME)).getMediaPackage("sample-lecture");
        final Metadata internal = new Metadata();
        internal.setID("internal");
        // This output does not appear in the expected graph below, so the builder must leave it
        // out.
        mediaPackage.getOutputs().put("internal", new MediaPackage.Output(internal));
        _module = ((MediaProcessingProxy) console.getFacade().retrieveProxy(MediaProcessingProxy.NAME)).getCaptureModule();
        _builder = new MediaPackageEditorSessionBuilder()
                .withMediaPackage(mediaPackage)
                .withClips(List.of(clip(1000, 4000)))
                .withOutputDirectory(_captures)
                .withNewMediaPackageTitle("New")
                .withNewMediaPackageId("new-id")
                .withClipperPluginId(HostConsole.CLIPPER_PLUGIN_ID)
                .withMediaProcessingModule(_module);
    }

    @Test
    void buildsTheEditingGraph() {
        // Setting a thumbnail size adds a preview node and a save-frame node after each clip
        // chain.
        final var output = _builder.withThumbnailSize(new Dimension(320, 180)).buildGraph();

        // Ids follow list order from 1: the camera asset is 6, its clipper is 7, then fast-start
        // 8, preview 9 and save-frame 10. The screen capture asset is 11, with clipper 12 through
        // save-frame 15, and the speaker asset is 16. Parents [0] mean the root node.
        assertEquals(List.of("MetadataPlugin[0] mediapackage:sources", "AssetPlugin[0] ocr@camera", "AssetPlugin[0] transcription",
                "MetadataPlugin[0] mediapackage", "MetadataPlugin[0] course",
                "AssetPlugin[0] primary:camera", "MediaClipperPlugin[6] [primary:camera]", "QTFaststartPlugin[7] []",
                "VideoFilePreviewImagePlugin[8] []", "SaveFramePlugin[9] thumbnail",
                "AssetPlugin[0] screen capture", "MediaClipperPlugin[11] [screen capture]", "QTFaststartPlugin[12] []",
                "VideoFilePreviewImagePlugin[13] []", "SaveFramePlugin[14] thumbnail-screen_capture",
                "AssetPlugin[0] speaker:ada"), describe(output.first()));
        // The second part of the pair holds the two clipper nodes, 7 and 12.
        assertEquals(List.of(7, 12), output.second().stream().map(Node::id).collect(Collectors.toList()));
        // Each clipper is given the clips under its source output's name.
        assertEquals(List.of(clip(1000, 4000)), ((ElementList) output.second().get(0).getConfiguration().get("primary:camera")).getElements());
        // Node 4, the mediapackage metadata, carries the new title.
        assertEquals("New", ((Metadata) output.first().node(4).get().getConfiguration().get("metadata")).getValues().get("title"));
        // Node 1, the sources metadata, carries the camera source's video format read from the
        // manifest.
        assertTrue(((Map<?, ?>) ((Metadata) output.first().node(1).get().getConfiguration().get("metadata")).getValues().get("camera")).containsKey("video"));
    }

    @Test
    void leavesOutFastStartAndThumbnailsTheModuleOrSettingsLack() {
        // Without withThumbnailSize, no preview or save-frame node is built.
        assertTrue(describe(_builder.buildGraph().first()).stream().noneMatch(node -> node.contains("Preview") || node.contains("SaveFrame")));

        final MediaProcessingModule noFastStart = new MediaProcessingModule();
        // This module has every engine plug-in except fast-start.
        HostConsole.ENGINE_PLUGIN_IDS.stream().filter(id -> !id.contains("QTFaststart")).forEach(noFastStart::withPlugin);
        final List<String> nodes = describe(_builder.withMediaProcessingModule(noFastStart).withThumbnailSize(new Dimension(320, 180)).buildGraph().first());
        // Without fast-start, the preview hangs directly off clipper 7.
        assertTrue(nodes.contains("VideoFilePreviewImagePlugin[7] []"));
        assertTrue(nodes.stream().noneMatch(node -> node.contains("QTFaststart")));
    }

    @Test
    void retriesAFailingBuild() {
        final AtomicInteger attempts = new AtomicInteger();
        // The first call throws, and every later call answers the module.
        _builder.withMediaProcessingModuleSupplier(() -> {
            if (attempts.getAndIncrement() == 0) {
                throw new IllegalStateException("The engine is not ready");
            }
            return _module;
        });

        // buildGraph retries after the first failure, and the second attempt yields both clipper
        // nodes.
        assertEquals(2, _builder.buildGraph().second().size());
    }

    /**
     * Each node after the root: its plug-in's class name, its parents, and its element's id, file name or configuration keys.
     */
    private static List<String> describe(Graph graph) {
        final List<String> nodes = new ArrayList<>();
        Optional<Node> node;
        // Ids run from 1, past root 0, and the loop stops at the first id with no node, so ids are
        // expected to be consecutive.
        for (int i = 1; (node = graph.node(i)).isPresent(); i++) {
            final Map<String, ?> configuration = node.get().getConfiguration();
            // A filename wins; otherwise the first Element's id is used, and otherwise the key
            // set, for example "[primary:camera]" for a clipper or "[]" for an empty
            // configuration.
            final Object what = configuration.containsKey("filename") ? configuration.get("filename") : configuration.values().stream()
                    .filter(Element.class::isInstance).map(element -> ((Element) element).getID()).findFirst().orElse(configuration.keySet().toString());
            final String pluginId = node.get().getPluginID();
            // Takes the class name after the last dot, then the parent ids, giving for example
            // "MediaClipperPlugin[6] [primary:camera]".
            nodes.add(pluginId.substring(pluginId.lastIndexOf('.') + 1) + node.get().getParents().stream().map(Node::id).collect(Collectors.toList()) + " " + what);
        }
        return nodes;
    }

}
