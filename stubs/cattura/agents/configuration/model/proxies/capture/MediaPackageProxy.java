// Plain stand-in for the host agent's media package store: packages loaded from manifests, held in memory.
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.MediaPackage;

import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.AudioFormat;
import com.cattura.share.processor.data_provider.elements.MediaAsset;
import com.cattura.share.processor.data_provider.elements.Metadata;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * The media packages the host knows, by id.
 */
public class MediaPackageProxy extends Proxy {

    /**
     * The proxy's name.
     */
    public static final String NAME = MediaPackageProxy.class.getName();

    private static final Map<String, Class<? extends Element>> OUTPUT_TYPES = Map.of("Metadata", Metadata.class, "MediaAsset", MediaAsset.class, "Asset", Asset.class);

    private final Map<String, MediaPackage> _mediaPackages = new ConcurrentHashMap<>();

    /**
     * The proxy's name.
     */
    public MediaPackageProxy() {
        super(NAME);
    }

    /**
     * Loads a package manifest: id, title, outputs (type, id, name, path or values) and sources
     * (id, video, audio), paths relative to its folder.
     *
     * @param manifest The manifest file.
     * @return The package.
     * @throws IOException When the manifest can't be read.
     */
    public MediaPackage load(File manifest) throws IOException {
        final File root = manifest.getAbsoluteFile().getParentFile();
        final JsonObject json = JsonParser.parseString(Files.readString(manifest.toPath())).getAsJsonObject();
        final MediaPackage mediaPackage = new MediaPackage(json.get("id").getAsString(), json.get("title").getAsString(), root);
        for (JsonElement outputJson : json.getAsJsonArray("outputs")) {
            final Element element = Element.GSON.fromJson(outputJson, OUTPUT_TYPES.get(outputJson.getAsJsonObject().get("type").getAsString()));
            if (element instanceof Asset) {
                ((Asset) element).setPath(new File(root, ((Asset) element).getPath()).getPath());
            }
            mediaPackage.getOutputs().put(element.getID(), new MediaPackage.Output(element));
        }
        for (JsonElement sourceJson : json.getAsJsonArray("sources")) {
            final JsonObject source = sourceJson.getAsJsonObject();
            final List<Element> elements = new ArrayList<>();
            if (source.has("video")) {
                elements.add(Element.GSON.fromJson(source.get("video"), VideoFrame.class));
            }
            if (source.has("audio")) {
                elements.add(Element.GSON.fromJson(source.get("audio"), AudioFormat.class));
            }
            final String sourceId = source.get("id").getAsString();
            mediaPackage.getSources().put(sourceId, new MediaPackage.Source(sourceId, elements));
        }
        _mediaPackages.put(mediaPackage.getID(), mediaPackage);
        return mediaPackage;
    }

    /**
     * @param mediaPackageId A package id.
     * @return The package, or {@code MediaPackage.Option.INVALID}.
     */
    public MediaPackage getMediaPackage(String mediaPackageId) {
        return _mediaPackages.getOrDefault(mediaPackageId, MediaPackage.Option.INVALID);
    }

    /**
     * @param root A package folder.
     * @return The known package in that folder, else a new package named after the folder.
     */
    public MediaPackage getMediaPackageByRoot(File root) {
        return _mediaPackages.values().stream().filter(mediaPackage -> root.equals(mediaPackage.getRoot())).findFirst()
                .orElseGet(() -> new MediaPackage(root.getName(), root.getName(), root));
    }

    /**
     * Re-reads a package; the stand-in holds its packages in memory, so there is nothing to re-read.
     *
     * @param mediaPackage The package.
     */
    public void refresh(MediaPackage mediaPackage) {
    }

}
