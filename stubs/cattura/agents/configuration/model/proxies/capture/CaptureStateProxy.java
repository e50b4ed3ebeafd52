// Plain stand-in for the host agent's capture state.
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * What the host is capturing and the sessions it runs.
 */
public class CaptureStateProxy extends Proxy {

    /**
     * The proxy's name.
     */
    public static final String NAME = CaptureStateProxy.class.getName();

    @Getter
    private final CaptureState _captureState = new CaptureState();

    /**
     * The proxy's name.
     */
    public CaptureStateProxy() {
        super(NAME);
    }

    /**
     * The host's capture state and its sessions by request.
     */
    public static class CaptureState {

        @Getter
        @Setter
        private volatile MediaProcessingModule.Session.STATE _state = MediaProcessingModule.Session.STATE.IDLE;
        private final Map<CaptureRequest, SessionState> _sessions = new LinkedHashMap<>();

        /**
         * @param request The request the session serves.
         * @param session The session.
         */
        public synchronized void add(CaptureRequest request, MediaProcessingModule.Session session) {
            _sessions.put(request, new SessionState(session));
        }

        /**
         * @param request The request a session serves.
         * @param state   The state that session is given.
         */
        public synchronized void update(CaptureRequest request, MediaProcessingModule.Session.STATE state) {
            _sessions.computeIfAbsent(request, key -> new SessionState(null))._state = state;
        }

        /**
         * @return The sessions.
         */
        public synchronized List<SessionState> getAllSessions() {
            return new ArrayList<>(_sessions.values());
        }

    }

    /**
     * A session and the state it was given.
     */
    public static class SessionState {

        @Getter
        private final MediaProcessingModule.Session _session;
        private volatile MediaProcessingModule.Session.STATE _state;

        SessionState(MediaProcessingModule.Session session) {
            _session = session;
        }

        /**
         * @return The state given by {@code update}, else the session's own state.
         */
        public MediaProcessingModule.Session.STATE getState() {
            return _state != null ? _state : _session.getState();
        }

    }

}
