// Plain stand-in for the host agent's table of contents reader: reads what the session builder writes.
package cattura.agents.configuration.model.vos.capture.helpers.media_package;

import cattura.agents.configuration.model.vos.capture.MediaPackage;

import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.TableOfContents;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Reads a media package's table of contents.
 */
public class MediaPackageTOCHelper {

    private final MediaPackage _mediaPackage;

    /**
     * @param mediaPackage The package read.
     */
    public MediaPackageTOCHelper(MediaPackage mediaPackage) {
        _mediaPackage = mediaPackage;
    }

    /**
     * @return The entries of the files of all {@code ocr@<source>} assets, their relative
     * screenshot paths resolved against the package folder; empty when there are none.
     */
    public TableOfContents getTableOfContents() {
        final TableOfContents toc = new TableOfContents();
        for (Map.Entry<String, MediaPackage.Output> output : _mediaPackage.getOutputs().entrySet()) {
            if (!output.getKey().startsWith("ocr@") || !(output.getValue().getElement() instanceof Asset)) {
                continue;
            }
            try {
                final String json = Files.readString(((Asset) output.getValue().getElement()).getFile().toPath());
                for (TableOfContents.Entry entry : Element.GSON.fromJson(json, TableOfContents.class).asList()) {
                    final Asset screenshot = entry.getScreenshot();
                    if (screenshot != null && !screenshot.getFile().isAbsolute()) {
                        screenshot.setPath(new File(_mediaPackage.getRoot(), screenshot.getPath()).getPath());
                    }
                    toc.add(entry);
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return toc;
    }

}
