// Plain stand-in for the host agent's event sent before a capture starts.
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;

import lombok.Getter;

/**
 * Sent before a capture starts; a listener may veto it.
 */
@Getter
public class CaptureStartingEvent {

    private final CaptureRequest _captureRequest;
    private volatile String _vetoReason;

    /**
     * @param captureRequest The capture about to start.
     */
    public CaptureStartingEvent(CaptureRequest captureRequest) {
        _captureRequest = captureRequest;
    }

    /**
     * Stops the capture from starting.
     *
     * @param reason Why.
     */
    public void veto(String reason) {
        _vetoReason = reason;
    }

}
