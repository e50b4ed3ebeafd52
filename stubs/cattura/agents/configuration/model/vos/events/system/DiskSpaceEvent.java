// Plain stand-in for the host agent's low disk space event.
package cattura.agents.configuration.model.vos.events.system;

/**
 * Sent when the capture folder's usable space falls below the threshold.
 */
public class DiskSpaceEvent {
}
