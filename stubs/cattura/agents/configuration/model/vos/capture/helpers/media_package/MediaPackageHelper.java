// Plain stand-in for the host agent's media package checks.
package cattura.agents.configuration.model.vos.capture.helpers.media_package;

import cattura.agents.configuration.model.vos.capture.MediaPackage;

import com.cattura.share.processor.data_provider.elements.Asset;

/**
 * Checks a media package.
 */
public class MediaPackageHelper {

    private final MediaPackage _mediaPackage;

    /**
     * @param mediaPackage The package checked.
     */
    public MediaPackageHelper(MediaPackage mediaPackage) {
        _mediaPackage = mediaPackage;
    }

    /**
     * @return Whether the file of every asset output exists.
     */
    public boolean isComplete() {
        return _mediaPackage.getOutputs().values().stream()
                .filter(output -> output.getElement() instanceof Asset)
                .allMatch(output -> ((Asset) output.getElement()).getFile().exists());
    }

}
