// Plain stand-in for the host agent's capture status event.
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.capture.MediaPackage;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import lombok.Value;

/**
 * A status update of the session making a media package.
 */
@Value
public class CaptureStatusEvent {

    MediaPackage _mediaPackage;
    MediaProcessingModule.Session.STATE _state;
    MediaProcessingModule.Session.NodeState _nodeState;

}
