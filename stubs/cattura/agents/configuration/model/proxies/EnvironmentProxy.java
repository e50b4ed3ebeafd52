// Plain stand-in for the host agent's environment proxy.
package cattura.agents.configuration.model.proxies;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * The capture folder and the watch on its disk space.
 */
@Getter
public class EnvironmentProxy extends Proxy {

    /**
     * The proxy's name.
     */
    public static final String NAME = EnvironmentProxy.class.getName();

    private final File _captureSessionPath;
    private final DiskSpaceWatcher _diskSpaceWatcher = new DiskSpaceWatcher();

    /**
     * @param captureSessionPath The capture folder, created when missing.
     */
    public EnvironmentProxy(File captureSessionPath) {
        super(NAME);
        _captureSessionPath = captureSessionPath;
        _captureSessionPath.mkdirs();
    }

    /**
     * Compares the capture folder's usable space against a threshold.
     */
    public class DiskSpaceWatcher {

        @Setter
        private volatile long _thresholdBytes;

        /**
         * @return Whether the usable space is below the threshold.
         */
        public boolean isDiskSpaceLow() {
            return _captureSessionPath.getUsableSpace() < _thresholdBytes;
        }

    }

}
