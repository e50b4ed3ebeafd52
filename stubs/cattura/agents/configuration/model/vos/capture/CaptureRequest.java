// Plain stand-in for the host agent's capture request.
package cattura.agents.configuration.model.vos.capture;

import java.util.Map;
import java.util.UUID;

import lombok.Getter;

/**
 * A request to capture a new media package.
 */
@Getter
public class CaptureRequest {

    private final String _title;
    private final Map<String, ?> _metadata;
    private final String _mediaPackageID = UUID.randomUUID().toString();

    /**
     * @param title    The title of the package to capture.
     * @param metadata The request's metadata, may be null.
     */
    public CaptureRequest(String title, Map<String, ?> metadata) {
        _title = title;
        _metadata = metadata;
    }

    /**
     * @param key A metadata name.
     * @return Its value, or null.
     */
    public Object getMetadata(String key) {
        return _metadata == null ? null : _metadata.get(key);
    }

}
