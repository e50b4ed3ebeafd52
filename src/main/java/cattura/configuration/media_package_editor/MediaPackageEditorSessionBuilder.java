/*
 * Builds a media-processing graph that turns a source media package into a clipped copy, under a
 * new id and title. Callers set the inputs through the fluent with* methods, then call buildGraph.
 * buildGraph makes a graph under a dated folder and attaches these nodes under its root: source
 * metadata, the clipped table of contents per source, the clipped transcript, the new package
 * metadata, and each source output. Each media asset output is chained through the configured
 * clipper, an optional fast-start node and an optional thumbnail. The graph is returned with the
 * clipper nodes.
 */
package cattura.configuration.media_package_editor;

import cattura.agents.configuration.model.utilities.PathUtilities;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageTOCHelper;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageTranscriptHelper;
import cattura.utils.data_structures.Tuple;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.parsing.JSON;
import cattura.utils.string.StringUtilities;

import com.cattura.agents.bridge.model.GraphBuilder.Graph;
import com.cattura.agents.bridge.model.GraphBuilder.Graph.Node;
import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.AudioFormat;
import com.cattura.share.processor.data_provider.elements.MediaAsset;
import com.cattura.share.processor.data_provider.elements.Metadata;
import com.cattura.share.processor.data_provider.elements.TableOfContents;
import com.cattura.share.processor.data_provider.elements.TimeRange;
import com.cattura.share.processor.data_provider.elements.Transcript;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.cattura.share.processor.data_provider.forms.ElementList;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.util.StringUtil;

public class MediaPackageEditorSessionBuilder {
    /**
     * Used only to log TOC counts and swallowed I/O failures.
     */
    private final static Logger LOGGER = Logger.getLogger(MediaPackageEditorSessionBuilder.class.getName());

    /**
     * Upper bound handed to the folder-name shortening of the new media package id.
     */
    private static final int MAX_FILENAME_SIZE = 200;

    private static final String PREVIEW_IMAGE_PLUGIN_ID = "com.cattura.agent.plugin.preview.VideoFilePreviewImagePlugin";
    private static final String SCREENSHOTS = "screenshots";

    private JSON _json = new JSON.Default();
    private MediaPackage _mediaPackage;
    private String _mediaPackageId;
    private String _clipperPluginId;
    private List<TimeRange> _clips = Collections.emptyList();
    private String _title;
    private Supplier<MediaProcessingModule> _moduleSupplier;
    private File _outputDirectory;
    private Dimension _thumbnailSize;
    private boolean _isKeepHighlights = true;
    /**
     * Reruns the whole graph build when it throws a RuntimeException, waiting a fixed 5 seconds
     * between tries and giving up after the fifth attempt. Each retry builds a fresh graph and
     * repeats the screenshot copies and JSON writes.
     */
    private Retryer<Tuple.TwoTuple<Graph, List<Graph.Node>>> _retryer = RetryerBuilder.<Tuple.TwoTuple<Graph, List<Graph.Node>>>newBuilder().retryIfRuntimeException().withWaitStrategy(
            WaitStrategies.fixedWait(5, TimeUnit.SECONDS)
    ).withStopStrategy(
            StopStrategies.stopAfterAttempt(5)
    ).build();

    public String getClipperPluginId() {
        return _clipperPluginId;
    }

    public MediaPackage getMediaPackage() {
        return _mediaPackage;
    }

    public String getTitle() {
        return _title;
    }

    public MediaPackageEditorSessionBuilder withMediaPackage(MediaPackage mediaPackage) {
        _mediaPackage = mediaPackage;
        return this;
    }

    public MediaPackageEditorSessionBuilder withNewMediaPackageId(String mediaPackageId) {
        _mediaPackageId = mediaPackageId;
        return this;
    }

    public MediaPackageEditorSessionBuilder withClips(Collection<TimeRange> clips) {
        // The copy keeps the caller's order and is unaffected by later changes to the passed
        // collection; Guava's copyOf rejects null elements with an exception.
        _clips = ImmutableList.copyOf(clips);
        return this;
    }

    public MediaPackageEditorSessionBuilder withNewMediaPackageTitle(String title) {
        _title = title;
        return this;
    }

    public MediaPackageEditorSessionBuilder withMediaProcessingModule(MediaProcessingModule module) {
        // Wraps a fixed module so the rest of the class can always go through _moduleSupplier.
        return withMediaProcessingModuleSupplier(() -> module);
    }

    public MediaPackageEditorSessionBuilder withMediaProcessingModuleSupplier(Supplier<MediaProcessingModule> moduleSupplier) {
        _moduleSupplier = moduleSupplier;
        return this;
    }

    public MediaPackageEditorSessionBuilder withOutputDirectory(File outputDirectory) {
        _outputDirectory = outputDirectory;
        return this;
    }

    public MediaPackageEditorSessionBuilder withClipperPluginId(String clipperPluginId) {
        _clipperPluginId = clipperPluginId;
        return this;
    }

    public MediaPackageEditorSessionBuilder withThumbnailSize(Dimension dimension) {
        // Copied so that later changes to the caller's Dimension cannot alter the thumbnail size
        // used at build time.
        _thumbnailSize = new Dimension(dimension);
        return this;
    }

    public MediaPackageEditorSessionBuilder withKeepHighlights(boolean isKeepHighlights) {
        _isKeepHighlights = isKeepHighlights;
        return this;
    }

    /**
     * Checked failures from the retryer, including running out of attempts, surface as an
     * unchecked RuntimeException wrapping the cause.
     */
    public Tuple.TwoTuple<Graph, List<Graph.Node>> buildGraph() {
        try {
            return _retryer.call(this::buildGraphImpl);
        } catch (ExecutionException | RetryException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Reads every field set by the with* methods. _outputDirectory, _moduleSupplier and
     * _mediaPackage are dereferenced directly, so they must be set before buildGraph is called.
     */
    private Tuple.TwoTuple<Graph, List<Graph.Node>> buildGraphImpl() {
        // jodd's shorten with an empty suffix trims the id against MAX_FILENAME_SIZE so it can
        // serve as a single folder name.
        final String folderName = StringUtil.shorten(_mediaPackageId, MAX_FILENAME_SIZE, "");
        // Resulting layout is <output directory>/<path for the current date>/<shortened id>; the
        // date is read on every attempt, so a retry that crosses a date boundary lands in a
        // different folder.
        final File graphRoot = new File(_outputDirectory.getAbsolutePath() + File.separator + PathUtilities.createPathForDate(new Date()) + File.separator + folderName);
        final Graph graph = _moduleSupplier.get().
                getGraphBuilder().
                get(graphRoot).
                make();

        // Node 0 is taken as the root that every top-level node links to; get() fails if the built
        // graph has no such node.
        Node root = graph.node(0).get();

        // Add the media package source metadata to the graph.
        attachSourceMetadataNodeToGraph(graph, root);

        // Add the table of contents nodes to the graph.
        attachTableOfContentsNodesToGraph(graph, root);

        // Edit the transcript: update timestamps, and remove highlights if necessary.
        editTranscript(graph, root);

        // Only clipper nodes are collected, because they are what the caller receives alongside
        // the graph.
        List<Node> clipperNodes = Lists.newArrayList();

        // Added before the output loop; the loop below skips any source metadata with the same
        // "mediapackage" id, so only this newly titled entry is carried over.
        attachMediaPackageMetadataToGraph(graph, root);

        for (Map.Entry<String, com.cattura.share.processor.data_provider.media_package.MediaPackage.Output> entry : _mediaPackage.getOutputs().entrySet()) {
            Element element = entry.getValue().getElement();
            if (element instanceof Metadata) {
                // Skip the media package's own and internal metadata
                Metadata metadata = (Metadata) element;

                // The id comparison ignores case, so "MediaPackage" or "INTERNAL" are skipped as
                // well.
                if (!"mediapackage".equalsIgnoreCase(metadata.getID()) && !"internal".equalsIgnoreCase(metadata.getID())) {
                    attachMetadataToGraph(graph, root, metadata);
                }
            } else if (element instanceof MediaAsset) {
                // Attach the asset
                Node inputNode = attachMediaToGraph(graph, root, (Asset) element);

                // Add the clipper. Its node is returned to the caller.
                Node clipperNode = attachClipperToGraph(graph, element.getID(), inputNode);

                // Add a fast start node if the module supports it.
                Node fastStartNode = attachFastStartToGraph(graph, clipperNode);

                // Thumbnails are produced only when withThumbnailSize was called; otherwise the
                // chain ends at fast start or the clipper.
                if (_thumbnailSize != null) {
                    // Attach a thumbnail node to the last node of the graph.
                    // If fast start is present, then save the thumbnail of its output.
                    attachThumbnailNodeToGraph(graph, element.getID(), MoreObjects.firstNonNull(fastStartNode, clipperNode));
                }

                clipperNodes.add(clipperNode);
            } else if (element instanceof Asset) {
                // MediaAsset is tested before this branch, so only non-media assets reach it.
                final Asset asset = (Asset) element;
                // Of these plain assets, only those whose id starts with "speaker:" are carried
                // into the graph; all others, including those with a null id, are dropped.
                if (asset.getID() != null && asset.getID().startsWith("speaker:")) {
                    attachAssetToGraph(graph, root, asset);
                }
            }
        }

        // The list is unmodifiable, so callers cannot add or remove clipper nodes after the build.
        return Tuple.TwoTuple.make(graph, Collections.unmodifiableList(clipperNodes));
    }

    /**
     * The creationDate is the build time in epoch milliseconds, not the source package's date.
     */
    private Node attachMediaPackageMetadataToGraph(Graph graph, Node parent) {
        final Metadata metadata = new Metadata().
                put("title", _title).
                put("creationDate", System.currentTimeMillis());

        metadata.setID("mediapackage");
        metadata.setName("MediaPackage metadata");

        return attachMetadataToGraph(graph, parent, metadata);
    }

    private Node attachMetadataToGraph(Graph graph, Node parent, Metadata metadata) {
        return graph.add("com.cattura.metadata_plugin.MetadataPlugin").
                linkParents(parent).
                configure(ImmutableMap.of("metadata", metadata));
    }

    /**
     * The asset is referenced in place ("copy" false), not copied into the graph folder.
     */
    private Node attachAssetToGraph(Graph graph, Node parent, Asset asset) {
        return graph.add("com.cattura.external_asset_plugin.AssetPlugin").
                linkParents(parent).
                configure(ImmutableMap.of("copy", false, "asset", asset));
    }

    private Node attachMediaToGraph(Graph graph, Node parent, Asset asset) {
        return graph.add("com.cattura.external_asset_plugin.AssetPlugin").
                linkParents(parent).
                configure(ImmutableMap.of("copy", false, "asset", asset));
    }

    /**
     * The clipper receives one ElementList keyed by the input element's id and holding every clip
     * in the order given. With no clips set, the list is empty.
     */
    private Node attachClipperToGraph(Graph graph, String inputId, Node parent) {
        return graph.add(_clipperPluginId).
                linkParents(parent).
                configure(ImmutableMap.of(inputId, new ElementList("Clips", ElementList.MODE.MULTI, _clips.toArray(new TimeRange[_clips.size()]))));
    }

    /**
     * Returns null when the module does not offer the QuickTime fast-start plugin. The caller then
     * uses the clipper node as the thumbnail's parent.
     */
    private Node attachFastStartToGraph(Graph graph, Node parent) {
        MediaProcessingModule.Plugin fastStartPlugin = _moduleSupplier.get().getPlugin("com.cattura.qtfaststart_plugin.QTFaststartPlugin");
        if (fastStartPlugin == null) {
            return null;
        }
        return graph.add(fastStartPlugin.getID()).
                linkParents(parent).
                configure(Collections.EMPTY_MAP);
    }

    /**
     * The thumbnail takes two nodes: a preview-image node fed by parent, then a save-frame node
     * that writes the image. Ids starting with "primary:" get the plain filename "thumbnail"; any
     * other id, such as "secondary:cam2", gets "thumbnail-" plus createSafeID of that id.
     */
    private Node attachThumbnailNodeToGraph(Graph graph, String inputId, Node parent) {
        final Node previewNode = graph.add(PREVIEW_IMAGE_PLUGIN_ID).
                linkParents(parent).
                configure(Collections.EMPTY_MAP);

        return graph.add("com.cattura.agent.plugin.save_frame.SaveFramePlugin").
                linkParents(previewNode).
                configure(ImmutableMap.of(
                        "id", "thumbnail:" + inputId,
                        "saveThumbnailTimeout", "0",
                        "preferredWidth", _thumbnailSize.getWidth(),
                        "preferredHeight", _thumbnailSize.getHeight(),
                        "filename", "thumbnail" + (!inputId.startsWith("primary:") ? "-" + StringUtilities.createSafeID(inputId) : "")
                ));
    }

    /**
     * Emits a single metadata element mapping each source id to its "video" and/or "audio"
     * description. Each description is the element's serialized content parsed back as JSON. A
     * source with neither type still gets an empty map entry.
     */
    private Node attachSourceMetadataNodeToGraph(Graph graph, Node parent) {
        final Metadata metadata = new Metadata();
        metadata.setID("mediapackage:sources");
        metadata.setName("MediaPackage sources metadata");
        for (com.cattura.share.processor.data_provider.media_package.MediaPackage.Source source : _mediaPackage.getSources().values()) {
            Map<String, Object> sourceData = Maps.newLinkedHashMap();

            if (source.getElementTypes().contains(VideoFrame.class)) {
                // Relies on getElementOfType returning a value whenever the type appears in
                // getElementTypes.
                VideoFrame video = source.getElementOfType(VideoFrame.class).get();
                sourceData.put("video", _json.parse(video.to("").getContent()).getOrRethrow());
            }

            if (source.getElementTypes().contains(AudioFormat.class)) {
                AudioFormat audio = source.getElementOfType(AudioFormat.class).get();
                sourceData.put("audio", _json.parse(audio.to("").getContent()).getOrRethrow());
            }

            metadata.put(source.getSourceID(), sourceData);
        }
        return attachMetadataToGraph(graph, parent, metadata);
    }

    /**
     * When the package has no transcript, nothing is attached and no transcript file is written.
     */
    private void editTranscript(Graph graph, Node parent) {
        final MediaPackageTranscriptHelper helper = new MediaPackageTranscriptHelper(_mediaPackage);
        final Transcript srcTranscript = helper.getTranscript().or(null);
        if (srcTranscript == null) {
            return;
        }

        // Highlights are cleared on the transcript returned by the helper itself, before clipping,
        // so the clipped copy carries none.
        if (!_isKeepHighlights) {
            // Discard all highlights
            srcTranscript.setHighlights(new ArrayList<>());
        }

        final TranscriptClipper transcriptClipper = new TranscriptClipper(srcTranscript);
        transcriptClipper.withClips(_clips);

        final Transcript outTranscript = transcriptClipper.clip();
        // The transcript is written as transcript.json in the graph root. If the write fails, the
        // error is logged and no asset node is added.
        dumpTranscriptToJSON(graph.getRoot(), outTranscript).ifPresent((asset) ->
            graph.add("com.cattura.external_asset_plugin.AssetPlugin").
                    linkParents(parent).
                    configure(ImmutableMap.of("asset", asset))
        );
    }

    /**
     * Returns the asset nodes created, one per source id whose TOC file was written;
     * buildGraphImpl ignores the returned set.
     */
    private Set<Node> attachTableOfContentsNodesToGraph(Graph graph, Node parent) {
        final Metadata metadata = new Metadata();
        metadata.setID("mediapackage:sources");
        metadata.setName("MediaPackage sources metadata");

        final MediaPackageTOCHelper helper = new MediaPackageTOCHelper(_mediaPackage);
        final TableOfContents originalToc = helper.getTableOfContents();
        final TableOfContents clippedToc = new TableOfContentsClipper(helper.getTableOfContents()).
                withClips(_clips).
                clip();

        LOGGER.log(Level.INFO, "TableOfContentsClipper clipped {0} TOC entries into {1}", new Object[]{originalToc.asList().size(), clippedToc.asList().size()});

        final Set<Node> nodes = Sets.newHashSet();
        // The clipped TOC is split per source id so each source gets its own JSON file and asset
        // node.
        for (String sourceId : clippedToc.asMap().keySet()) {
            TableOfContents tocForSource = clippedToc.forSourceId(sourceId);

            // Copy all TOC entry screenshot assets into the graph root's screenshots directory
            for (TableOfContents.Entry subTocEntry : tocForSource.asList()) {
                // Entries whose screenshot is an Asset are repointed at the copy in the graph
                // folder. If the copy fails, the entry keeps its original screenshot.
                copyTocEntryScreenshot(graph.getRoot(), subTocEntry, subTocEntry.getScreenshot()).ifPresent(subTocEntry::setScreenshot);
            }

            LOGGER.log(Level.INFO, "Dumped {0} TOC entries to JSON file for source id {1}", new Object[]{tocForSource.asList().size(), sourceId});

            dumpTocToJSON(graph.getRoot(), tocForSource, sourceId).ifPresent((tocAsset) ->
                nodes.add(graph.add("com.cattura.external_asset_plugin.AssetPlugin").
                        linkParents(parent).
                        configure(ImmutableMap.of("asset", tocAsset)))
            );
        }
        return nodes;
    }

    /**
     * Yields empty for screenshots that are not Assets (including null) and for copy failures, so
     * the caller leaves those entries unchanged.
     */
    private Optional<Asset> copyTocEntryScreenshot(File rootDir, TableOfContents.Entry entry, Element screenshot) {
        if (!(screenshot instanceof Asset)) {
            return Optional.empty();
        }

        final Asset asset = (Asset) screenshot;

        // The target is <root>/screenshots/<safe source id>, created on first use; the original
        // file name is kept inside it.
        final File screenshotsDir = new File(rootDir, SCREENSHOTS + File.separator + StringUtilities.createSafeID(entry.getSourceID()));
        if (!screenshotsDir.exists()) {
            screenshotsDir.mkdirs();
        }

        try {
            final File newScreenshot = new File(screenshotsDir, asset.getFile().getName());
            Files.copy(asset.getFile(), newScreenshot);

            final Asset newAsset = new Asset();
            // The new asset takes every field of the original through its serialized form, then
            // only its path is changed to the copy.
            newAsset.populate(screenshot.to(""));
            newAsset.setPath(newScreenshot.getPath());

            return Optional.of(newAsset);
        } catch(IOException exception) {
            LOGGER.log(Level.SEVERE, null, exception);
            return Optional.empty();
        }
    }

    private Optional<Asset> dumpTocToJSON(File rootDir, TableOfContents toc, String sourceId) {
        // Asset id takes the form "ocr@<sourceId>" and the file is toc_<safe source id>.json in
        // the graph root.
        return dumpElementToJSON("ocr@" + sourceId, "TOC for " + sourceId, new File(rootDir, "toc_" + StringUtilities.createSafeID(sourceId) + ".json"), toc);
    }

    private Optional<Asset> dumpTranscriptToJSON(File rootDir, Transcript transcript) {
        return dumpElementToJSON("transcription", "Transcription", new File(rootDir, "transcript.json"), transcript);
    }

    /**
     * Any exception during serialization or writing is logged and turned into an empty result, so
     * callers simply skip adding a node.
     */
    private Optional<Asset> dumpElementToJSON(String id, String name, File jsonFile, Element element) {
        try {
            final FileWrapper outJSON = new FileWrapper(jsonFile);
            outJSON.write(element.to("").getContent()).getOrRethrow();

            Asset asset = new Asset();
            asset.setID(id);
            asset.setName(name);
            asset.setPath(outJSON.getPath());
            return Optional.of(asset);
        } catch(Exception exception) {
            LOGGER.log(Level.SEVERE, null, exception);
            return Optional.empty();
        }
    }
}
