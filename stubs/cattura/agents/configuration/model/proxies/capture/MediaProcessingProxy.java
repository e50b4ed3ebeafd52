// Plain stand-in for the host agent's media engine proxy.
package cattura.agents.configuration.model.proxies.capture;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import java.util.Optional;

import lombok.Getter;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * The media engine module the host captures with.
 */
public class MediaProcessingProxy extends Proxy {

    /**
     * The proxy's name.
     */
    public static final String NAME = MediaProcessingProxy.class.getName();

    @Getter
    private final MediaProcessingModule _captureModule;

    /**
     * @param captureModule The engine module.
     */
    public MediaProcessingProxy(MediaProcessingModule captureModule) {
        super(NAME);
        _captureModule = captureModule;
    }

    /**
     * @param pluginId An engine plug-in id.
     * @return The plug-in, present when the module has it.
     */
    public Optional<MediaProcessingModule.Plugin> getPluginInfo(String pluginId) {
        return Optional.ofNullable(_captureModule.getPlugin(pluginId));
    }

}
