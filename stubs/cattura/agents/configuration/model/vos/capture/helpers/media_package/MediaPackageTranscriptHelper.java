// Plain stand-in for the host agent's transcript reader: reads what the session builder writes.
package cattura.agents.configuration.model.vos.capture.helpers.media_package;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.utils.data_structures.Result;

import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.Transcript;

import java.io.FileNotFoundException;
import java.nio.file.Files;

/**
 * Reads a media package's transcript.
 */
public class MediaPackageTranscriptHelper {

    private static final String TRANSCRIPT_ID = "transcription";

    private final MediaPackage _mediaPackage;

    /**
     * @param mediaPackage The package read.
     */
    public MediaPackageTranscriptHelper(MediaPackage mediaPackage) {
        _mediaPackage = mediaPackage;
    }

    /**
     * @return The transcript in the file of the {@code transcription} asset, or the failure to read it.
     */
    public Result<Transcript> getTranscript() {
        return Result.of(() -> {
            final MediaPackage.Output output = _mediaPackage.getOutputs().get(TRANSCRIPT_ID);
            if (output == null) {
                throw new FileNotFoundException("The media package has no transcript");
            }
            return Element.GSON.fromJson(Files.readString(((Asset) output.getElement()).getFile().toPath()), Transcript.class);
        });
    }

}
