// Plain stand-in for the host agent's plug-in information.
package cattura.agents.configuration.model.vos.plugin;

import java.util.logging.Logger;

import lombok.Value;

/**
 * What the host knows of a plug-in.
 */
public final class PluginInfo {

    private PluginInfo() {
    }

    /**
     * What the host hands a plug-in.
     */
    @Value
    public static class Configuration {

        Logger _logger;

    }

}
