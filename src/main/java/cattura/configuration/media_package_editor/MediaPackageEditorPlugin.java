package cattura.configuration.media_package_editor;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.TaskQueueProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureSessionProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.events.internal.CaptureStartingEvent;
import cattura.agents.configuration.model.vos.events.internal.CaptureStatusEvent;
import cattura.agents.configuration.model.vos.events.system.DiskSpaceEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.task_queue.vos.Task;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.elements.TimeRange;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * A plugin for editing a {@link cattura.agents.configuration.model.vos.capture.MediaPackage}
 * <br><br>
 * This plugin adds the services:
 * <ul>
 * <li>{@code clipMediaPackage(mediaPackageId, [newTitle,] clips, isKeepHighlights)} A method to perform clipping on a media package.</li>
 * </ul>
 */
@PluginImplementation
public class MediaPackageEditorPlugin implements Plugin {

    /**
     * The default date format used in default media package titles.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy H:mm:ss");

    /**
     * These are the keys looked up in the injected plugin settings.
     */
    private static final class SettingNames {

        public static final String ALLOW_CONCURRENT_EDITS = "allow-concurrent-edits";
        public static final String ALLOW_CAPTURE_WHILE_EDITING = "allow-capture-while-editing";
        public static final String DEFAULT_TITLE_FORMAT = "default-title-format";
        public static final String CLIPPER_PLUGIN_ID = "clipper-plugin-id";

        private SettingNames() {
            throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
        }

    }

    private static final class SettingDefaults {

        public static final boolean ALLOW_CONCURRENT_EDITS = false;
        public static final boolean ALLOW_CAPTURE_WHILE_EDITING = false;
        /**
         * The first %s is the source title and the second is the current time formatted with
         * DATE_FORMAT.
         */
        public static final String DEFAULT_TITLE_FORMAT = "Edit of %s at %s";
        public static final String CLIPPER_PLUGIN_ID = "com.cattura.plugins.video.modification.clipper.MediaClipperPlugin";

        private SettingDefaults() {
            throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
        }

    }

    /**
     * The plugin name. Defaults to the class name.
     */
    public static final String NAME = MediaPackageEditorPlugin.class.getName();

    /**
     * This is injected plugin info; it supplies the logger used throughout.
     */
    @Plugin.Inject.Info
    public PluginInfo.Configuration _info;

    /**
     * Service to facilitate communication with proxies.
     */
    @Plugin.Inject.Facade
    private Facade _facade;

    /**
     * Plugin settings.
     */
    @Plugin.Inject.Settings
    private Settings _settings = new Settings.Default();

    /**
     * JSON serializer.
     */
    private JSON _json = new JSON.Default();

    /**
     * Object used to serialize/deserialize time ranges.
     */
    private ConfigSerializer _serializer = new ConfigSerializer.Default();

    /**
     * Queues up requests.
     */
    private final ExecutorService _requestHandler = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("MediaPackageEditorPlugin thread %d").build());

    /**
     * Nothing needs to be set up on load.
     */
    @Plugin.On.Load
    public void onLoad() {

    }

    /**
     * Service that performs a clip action on certain media package.
     *
     * @param mediaPackageId Unique id of the media package.
     * @param clips          List of {@link TimeRange} objects.
     * @param isKeepHighlights Is marking or Keep Highlights.
     * @return Value of boolean operation .
     * @throws a standard {@link java.lang.InterruptedException}
     * @throws a standard {@link java.util.concurrent.ExecutionException} in case of an exception being thrown by the task.
     */
    @Processor.Factory.Service
    public boolean clipMediaPackage(
        @Processor.Factory.Service.Parameter(name = "mediaPackageId") String mediaPackageId,
        @Processor.Factory.Service.Parameter(name = "clips") List clips,
        @Processor.Factory.Service.Parameter(name = "isKeepHighlights") boolean isKeepHighlights
    ) throws InterruptedException, ExecutionException {
        // The single-thread executor handles clip requests one at a time. The caller waits only
        // until the edit task is queued, not until clipping finishes. Failures inside the request
        // arrive as an ExecutionException.
        return _requestHandler.submit(() -> clipMediaPackageImpl(mediaPackageId, null, clips, isKeepHighlights)).get();
    }

    /**
     * Service that performs a clip action on certain media package specifying a new title.
     *
     * @param mediaPackageId Unique id of the media package.
     * @param newTitle       The title for the new media package.
     * @param clips          List of {@link TimeRange} objects.
     * @param isKeepHighlights Is marking or Keep Highlights.
     * @return Value of boolean operation .
     * @throws a standard {@link java.lang.InterruptedException}
     * @throws a standard {@link java.util.concurrent.ExecutionException} in case of an exception being thrown by the task.
     */
    @Processor.Factory.Service
    public boolean clipMediaPackage(
        @Processor.Factory.Service.Parameter(name = "mediaPackageId") String mediaPackageId,
        @Processor.Factory.Service.Parameter(name = "newTitle") String newTitle,
        @Processor.Factory.Service.Parameter(name = "clips") List clips,
        @Processor.Factory.Service.Parameter(name = "isKeepHighlights") boolean isKeepHighlights
    ) throws InterruptedException, ExecutionException {
        // A null or empty newTitle falls back to the default title format.
        return _requestHandler.submit(() -> clipMediaPackageImpl(mediaPackageId, newTitle, clips, isKeepHighlights)).get();
    }

    /**
     * Listens to {@link cattura.agents.configuration.model.vos.events.internal.CaptureStartingEvent}. Unless capturing
     * while editing is allowed, cancels active clipping tasks for a scheduled capture, and otherwise vetoes the
     * capture while a clipping session is in progress.
     *
     * @param event The capture event.
     */
    @Processor.Subscribe(event = "CaptureStartingEvent")
    public void onCaptureStarting(CaptureStartingEvent event) {

        // When this setting is enabled, captures are never vetoed and clipping is never cancelled
        // here.
        boolean allowCaptureWhileEditing = _settings.getBoolean(SettingNames.ALLOW_CAPTURE_WHILE_EDITING).orElse(false);
        if (allowCaptureWhileEditing) {
            return;
        }

        // Missing or non-Boolean "scheduled" metadata counts as an unscheduled capture.
        if (Boolean.TRUE.equals(event.getCaptureRequest().getMetadata("scheduled"))) {
            _info.getLogger().log(Level.INFO, "Cancelling all clipper sessions to make way for scheduled capture [{0}]", event.getCaptureRequest().getTitle());
            // A scheduled capture takes priority, so running edit tasks are cancelled instead of
            // vetoing the capture.
            cancel();
        } else if (!getRunningClippingSessions().isEmpty()) {
            // A manual capture is refused while any clipping session is active.
            event.veto("Cannot capture because a clipping session is in progress.");
        }
    }

    /**
     * Listens to a {@link cattura.agents.configuration.model.vos.events.system.DiskSpaceEvent} and cancels all
     * clipping tasks.
     */
    @Processor.Subscribe(type = DiskSpaceEvent.class)
    public void onLowDiskSpace() {
        // Tasks are cancelled only if at least one clipping session is active.
        if (!getRunningClippingSessions().isEmpty()) {
            _info.getLogger().log(Level.WARNING, "Low disk space threshold reached, stopping all running clipping sessions");
            cancel();
        }
    }

    /**
     * Clips given media package according to provided time ranges.
     *
     * @param mediaPackageId   Unique id of media package for clipping.
     * @param newTitle         The title for the new media package.
     * @param clips            {@link java.util.List} of {@link TimeRange}s for clipping.
     * @param isKeepHighlights Is marking or Keep Highlights.
     * @return Value of the operation.
     */
    @SuppressWarnings("unchecked")
    private boolean clipMediaPackageImpl(
        @Processor.Factory.Service.Parameter(name = "mediaPackageId") String mediaPackageId,
        @Processor.Factory.Service.Parameter(name = "newTitle") String newTitle,
        @Processor.Factory.Service.Parameter(name = "clips") List clips,
        @Processor.Factory.Service.Parameter(name = "isKeepHighlights") boolean isKeepHighlights
    ) throws InterruptedException, ExecutionException {

        // If disk space is low don't do anything
        EnvironmentProxy environment = (EnvironmentProxy) _facade.retrieveProxy(EnvironmentProxy.NAME);
        // The check runs before any other work and reports false instead of throwing.
        if (environment.getDiskSpaceWatcher().isDiskSpaceLow()) {
            _info.getLogger().log(Level.INFO, "Could not clip media package [{0}] because there is low disk space.", mediaPackageId);
            return false;
        }

        // Unless concurrent edits are allowed, nothing is queued while a clipping session runs.
        if (!_settings.getBoolean(SettingNames.ALLOW_CONCURRENT_EDITS).orElse(SettingDefaults.ALLOW_CONCURRENT_EDITS) && !getRunningClippingSessions().isEmpty()) {
            _info.getLogger().log(Level.INFO, "Could not clip media package [{0}] because a clipping session is in progress.", mediaPackageId);
            return false;
        }

        // Retrieving the source media package
        MediaPackageProxy mediaPackageProxy = (MediaPackageProxy) _facade.retrieveProxy(MediaPackageProxy.NAME);
        final MediaPackage mediaPackage = mediaPackageProxy.getMediaPackage(mediaPackageId);
        // INVALID is a sentinel, so it is compared by identity.
        if (mediaPackage == MediaPackage.Option.INVALID) {
            _info.getLogger().log(Level.INFO, "Could not clip media package [{0}] because it is not valid.", mediaPackageId);
            return false;
        }

        // Check to see if the clipper plugin is available
        MediaProcessingProxy mediaProcessingProxy = (MediaProcessingProxy) _facade.retrieveProxy(MediaProcessingProxy.NAME);
        String clipperPluginId = _settings.getString(SettingNames.CLIPPER_PLUGIN_ID).orElse(SettingDefaults.CLIPPER_PLUGIN_ID);
        // The plugin id comes from settings and falls back to the default clipper plugin class
        // name.
        if (!mediaProcessingProxy.getPluginInfo(clipperPluginId).isPresent()) {
            _info.getLogger().log(Level.WARNING, "Could not clip media package [{0}] because the media clipper plugin [{1}] could not be found.", new Object[]{ mediaPackageId, clipperPluginId });
            return false;
        }

        // Parse the clips into time ranges
        List<TimeRange> clipsVal = Lists.newArrayList();
        for (Object clip : clips) {
            // Each clip is serialized to JSON and then parsed as a TimeRange. A clip that cannot
            // be stringified rethrows, which ends the whole request before any task is queued.
            clipsVal.add(_serializer.elementFromString(_json.stringify(clip).map(json -> StringMimeType.ofJSON(json)).getOrRethrow(), TimeRange.class).get());
        }

        /* Title for new mediaPackage */
        final String mediapackageTitle = !Strings.isNullOrEmpty(newTitle) ? newTitle : getDefaultMediaPackageTitle(mediaPackage);

        CaptureStateProxy captureStateProxy = (CaptureStateProxy) _facade.retrieveProxy(CaptureStateProxy.NAME);
        CaptureSessionProxy captureSessionProxy = (CaptureSessionProxy) _facade.retrieveProxy(CaptureSessionProxy.NAME);

        /* Creating mediapackage key to track progress */
        CaptureRequest dummyRequest = new CaptureRequest(mediapackageTitle, null);

        /*Build a session builder*/
        MediaPackageEditorSessionBuilder sessionBuilder =
            new MediaPackageEditorSessionBuilder()
                .withMediaPackage(mediaPackage)
                .withClips(clipsVal)
                .withMediaProcessingModuleSupplier(mediaProcessingProxy::getCaptureModule)
                .withOutputDirectory(environment.getCaptureSessionPath())
                .withNewMediaPackageTitle(mediapackageTitle)
                .withNewMediaPackageId(dummyRequest.getMediaPackageID())
                .withThumbnailSize(captureSessionProxy.getThumbnailSize())
                .withClipperPluginId(clipperPluginId)
                .withKeepHighlights(isKeepHighlights);

        // When the session starts, status updates are forwarded as CaptureStatusEvents. The
        // session is also registered in the capture state under dummyRequest, which lets
        // getRunningClippingSessions() find it. The CaptureRequest's generated id also becomes the
        // new package's id.
        MediaPackageEditTask editTask = new MediaPackageEditTask(sessionBuilder, session -> {
            session.onStatusUpdate(state -> {
                // The package is looked up by session root and refreshed on every update, so each
                // emitted event carries current data.
                MediaPackage sessionPackage = mediaPackageProxy.getMediaPackageByRoot(session.getRoot());
                mediaPackageProxy.refresh(sessionPackage);
                _facade.sendNotification("EMIT_EVENT", new CaptureStatusEvent(sessionPackage, session.getState(), state));
            });
            captureStateProxy.getCaptureState().add(dummyRequest, session);
        }, captureStateProxy.getCaptureState());

        TaskQueueProxy queue = (TaskQueueProxy) _facade.retrieveProxy(TaskQueueProxy.NAME);
        // directExecutor runs the callback on whichever thread completes the task future.
        Futures.addCallback(queue.submitProcessingTask(editTask), new FutureCallback<MediaProcessingModule.Session>() {
            @Override
            public void onSuccess(MediaProcessingModule.Session session) {

            }

            // A cancelled task is marked CAPTURE_STOPPING, which removes it from
            // getRunningClippingSessions(). Any other failure is passed on as HANDLE_EXCEPTION.
            public void onFailure(Throwable throwable) {
                if (throwable instanceof CancellationException) {
                    captureStateProxy.getCaptureState().update(dummyRequest, MediaProcessingModule.Session.STATE.CAPTURE_STOPPING);
                } else {
                    _facade.sendNotification("HANDLE_EXCEPTION", throwable);
                }
            }
        }, MoreExecutors.directExecutor());
        // True means the edit task was queued, not that clipping succeeded.
        return true;
    }

    /**
     * Creates the default title for a new media package based on a configurable format string.
     *
     * @param sourceMediaPackage {@link MediaPackage}
     * @return The default title.
     */
    private String getDefaultMediaPackageTitle(MediaPackage sourceMediaPackage) {
        String titleFormat = _settings.getString(SettingNames.DEFAULT_TITLE_FORMAT).orElse(SettingDefaults.DEFAULT_TITLE_FORMAT);
        // A format with fewer placeholders simply ignores the extra arguments. A format that needs
        // more arguments than these two throws.
        return String.format(titleFormat, sourceMediaPackage.getTitle(), DATE_FORMAT.format(new Date()));
    }

    /**
     * Cancels all running {@link MediaPackageEditTask}
     */
    private void cancel() {
        TaskQueueProxy queue = (TaskQueueProxy) _facade.retrieveProxy(TaskQueueProxy.NAME);
        // Only tasks the queue reports as running are examined, and only edit tasks among them are
        // cancelled.
        for (Task task : queue.getRunningTasks()) {
            if (task instanceof MediaPackageEditTask) {
                queue.cancel(task);
            }
        }
    }

    /**
     * Retrieves all sessions that are using the media clipper plugin.
     *
     * @return A list of session states.
     */
    private List<CaptureStateProxy.SessionState> getRunningClippingSessions() {
        // The plugin id is read on every call, so a settings change applies right away.
        String clipperPluginId = _settings.getString(SettingNames.CLIPPER_PLUGIN_ID).orElse(SettingDefaults.CLIPPER_PLUGIN_ID);
        CaptureStateProxy captureStateProxy = (CaptureStateProxy) _facade.retrieveProxy(CaptureStateProxy.NAME);
        List<CaptureStateProxy.SessionState> sessions = Lists.newArrayList();
        for (CaptureStateProxy.SessionState state : captureStateProxy.getCaptureState().getAllSessions()) {
            // A session counts as clipping only if it is neither stopping nor idle, has a graph,
            // and that graph contains a node from the clipper plugin.
            if (state.getState() != MediaProcessingModule.Session.STATE.CAPTURE_STOPPING &&
                state.getState() != MediaProcessingModule.Session.STATE.IDLE &&
                state.getSession() != null &&
                state.getSession().getGraph() != null &&
                !state.getSession().getGraph().selectNodesByPluginID(clipperPluginId).isEmpty()) {
                sessions.add(state);
            }
        }
        return sessions;
    }

}
