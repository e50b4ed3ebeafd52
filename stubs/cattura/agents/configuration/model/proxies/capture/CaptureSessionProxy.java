// Plain stand-in for the host agent's capture session settings.
package cattura.agents.configuration.model.proxies.capture;

import java.awt.Dimension;

import lombok.Getter;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * The settings of capture sessions.
 */
@Getter
public class CaptureSessionProxy extends Proxy {

    /**
     * The proxy's name.
     */
    public static final String NAME = CaptureSessionProxy.class.getName();

    private final Dimension _thumbnailSize;

    /**
     * @param thumbnailSize The size of the thumbnails sessions save.
     */
    public CaptureSessionProxy(Dimension thumbnailSize) {
        super(NAME);
        _thumbnailSize = thumbnailSize;
    }

}
