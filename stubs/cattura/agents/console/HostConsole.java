// Plain stand-in for the capture agent that hosts the plug-in: it loads the plug-in as the host does and calls its services and sends it events from a terminal.
package cattura.agents.console;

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
import cattura.configuration.media_package_editor.MediaPackageEditTask;
import cattura.configuration.media_package_editor.MediaPackageEditorPlugin;
import cattura.task_queue.vos.Task;
import cattura.utils.parsing.JSON;
import cattura.utils.settings.Settings;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.Processor;
import com.google.common.util.concurrent.Futures;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import lombok.Getter;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * Loads {@link MediaPackageEditorPlugin} and calls its services and sends it events from commands read line by line:
 * {@code clip <packageId> <keepHighlights> <clipsJson> [new title]}, {@code capture <title> [scheduled]},
 * {@code stop}, {@code lowdisk <bytes>}, {@code set <key> <value>}, {@code tasks} and {@code quit}.
 */
public class HostConsole {

    /**
     * The clipper the plug-in uses by default; it offers {@code cancel}.
     */
    public static final String CLIPPER_PLUGIN_ID = "com.cattura.plugins.video.modification.clipper.MediaClipperPlugin";

    /**
     * The engine plug-ins the session builder adds.
     */
    public static final List<String> ENGINE_PLUGIN_IDS = List.of(
            "com.cattura.metadata_plugin.MetadataPlugin",
            "com.cattura.external_asset_plugin.AssetPlugin",
            CLIPPER_PLUGIN_ID,
            "com.cattura.qtfaststart_plugin.QTFaststartPlugin",
            "com.cattura.agent.plugin.preview.VideoFilePreviewImagePlugin",
            "com.cattura.agent.plugin.save_frame.SaveFramePlugin");

    @Getter
    private final Facade _facade = Facade.getInstance(UUID.randomUUID().toString());
    private final Settings.Default _settings = new Settings.Default();
    private final MediaPackageEditorPlugin _plugin = new MediaPackageEditorPlugin();
    private final PrintStream _out;

    /**
     * Registers the host's proxies and loads the plug-in.
     *
     * @param captureFolder The folder new packages go under.
     * @param out           Where answers are printed.
     * @throws ReflectiveOperationException When the plug-in can't be loaded.
     */
    public HostConsole(File captureFolder, PrintStream out) throws ReflectiveOperationException {
        _out = out;
        final MediaProcessingModule module = new MediaProcessingModule();
        ENGINE_PLUGIN_IDS.forEach(module::withPlugin);
        module.withPlugin(CLIPPER_PLUGIN_ID, "cancel");
        _facade.registerProxy(new EnvironmentProxy(captureFolder));
        _facade.registerProxy(new MediaPackageProxy());
        _facade.registerProxy(new CaptureStateProxy());
        _facade.registerProxy(new CaptureSessionProxy(new Dimension(320, 180)));
        _facade.registerProxy(new MediaProcessingProxy(module));
        _facade.registerProxy(new TaskQueueProxy());
        final SimpleCommand printer = new SimpleCommand() {
            @Override
            public void execute(INotification notification) {
                print(notification);
            }
        };
        for (String notification : List.of("EMIT_EVENT", "HANDLE_EXCEPTION", "TASK_ENDED")) {
            _facade.registerCommand(notification, printer);
        }

        final Map<Class<? extends Annotation>, Object> injected = Map.of(
                Plugin.Inject.Info.class, new PluginInfo.Configuration(Logger.getLogger(MediaPackageEditorPlugin.NAME)),
                Plugin.Inject.Facade.class, _facade,
                Plugin.Inject.Settings.class, _settings);
        for (Field field : MediaPackageEditorPlugin.class.getDeclaredFields()) {
            for (Map.Entry<Class<? extends Annotation>, Object> value : injected.entrySet()) {
                if (field.isAnnotationPresent(value.getKey())) {
                    field.setAccessible(true);
                    field.set(_plugin, value.getValue());
                }
            }
        }
        for (Method method : MediaPackageEditorPlugin.class.getMethods()) {
            if (method.isAnnotationPresent(Plugin.On.Load.class)) {
                method.invoke(_plugin);
            }
        }
    }

    /**
     * Starts the console: the capture folder, then the package manifests to load; commands come from standard input.
     *
     * @param args The capture folder and the manifest files.
     * @throws Exception When the plug-in or a manifest can't be loaded.
     */
    public static void main(String[] args) throws Exception {
        final HostConsole console = new HostConsole(new File(args[0]), System.out);
        for (int i = 1; i < args.length; i++) {
            console.load(new File(args[i]));
        }
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!console.execute(line)) {
                    break;
                }
            } catch (Exception failure) {
                System.out.println("error: " + failure);
            }
        }
        console.awaitTasks();
    }

    /**
     * @param manifest A package manifest to load.
     * @throws IOException When it can't be read.
     */
    public void load(File manifest) throws IOException {
        final MediaPackage mediaPackage = ((MediaPackageProxy) _facade.retrieveProxy(MediaPackageProxy.NAME)).load(manifest);
        _out.println("loaded " + mediaPackage.getID() + ": " + mediaPackage.getTitle());
    }

    /**
     * Runs one command and prints its answer.
     *
     * @param line The command.
     * @return False for {@code quit}.
     * @throws Exception When the command fails.
     */
    @SuppressWarnings("rawtypes")
    public boolean execute(String line) throws Exception {
        final String[] words = line.trim().split(" +", 5);
        final CaptureStateProxy.CaptureState captureState = ((CaptureStateProxy) _facade.retrieveProxy(CaptureStateProxy.NAME)).getCaptureState();
        switch (words[0]) {
            case "clip":
                final List clips = (List) new JSON.Default().parse(words[3]).getOrRethrow();
                final boolean keepHighlights = Boolean.parseBoolean(words[2]);
                _out.println(words.length > 4 ? _plugin.clipMediaPackage(words[1], words[4], clips, keepHighlights) : _plugin.clipMediaPackage(words[1], clips, keepHighlights));
                break;
            case "capture":
                final CaptureStartingEvent event = new CaptureStartingEvent(new CaptureRequest(words[1], Map.of("scheduled", words.length > 2 && "scheduled".equals(words[2]))));
                dispatch(event);
                if (event.getVetoReason() != null) {
                    _out.println("capture vetoed: " + event.getVetoReason());
                } else {
                    _out.println("capture starts");
                    captureState.setState(MediaProcessingModule.Session.STATE.CAPTURING);
                }
                break;
            case "stop":
                captureState.setState(MediaProcessingModule.Session.STATE.IDLE);
                _out.println("capture stopped");
                break;
            case "lowdisk":
                final EnvironmentProxy.DiskSpaceWatcher watcher = ((EnvironmentProxy) _facade.retrieveProxy(EnvironmentProxy.NAME)).getDiskSpaceWatcher();
                watcher.setThresholdBytes(Long.parseLong(words[1]));
                if (watcher.isDiskSpaceLow()) {
                    _out.println("disk space low");
                    dispatch(new DiskSpaceEvent());
                }
                break;
            case "set":
                _settings.set(words[1], line.trim().split(" +", 3)[2]);
                break;
            case "tasks":
                queue().getTasks().forEach((task, future) -> _out.println(describe(task, future)));
                break;
            case "quit":
                return false;
            default:
                _out.println("commands: clip, capture, stop, lowdisk, set, tasks, quit");
        }
        return true;
    }

    /**
     * Waits for every queued task to end.
     */
    public void awaitTasks() {
        for (Future<?> future : queue().getTasks().values()) {
            try {
                future.get();
            } catch (Exception ended) {
                // Its outcome was printed when it ended.
            }
        }
    }

    private TaskQueueProxy queue() {
        return (TaskQueueProxy) _facade.retrieveProxy(TaskQueueProxy.NAME);
    }

    /**
     * Calls the plug-in's listeners of the event, found by their {@link Processor.Subscribe}.
     */
    private void dispatch(Object event) throws ReflectiveOperationException {
        for (Method method : MediaPackageEditorPlugin.class.getMethods()) {
            final Processor.Subscribe subscribe = method.getAnnotation(Processor.Subscribe.class);
            if (subscribe != null && (subscribe.type() == event.getClass() || subscribe.event().equals(event.getClass().getSimpleName()))) {
                method.invoke(_plugin, method.getParameterCount() == 0 ? new Object[0] : new Object[]{event});
            }
        }
    }

    private void print(INotification notification) {
        if (notification.getBody() instanceof CaptureStatusEvent) {
            final CaptureStatusEvent event = (CaptureStatusEvent) notification.getBody();
            _out.printf("%s %s %s node %d progress %.2f%n", notification.getName(), event.getMediaPackage().getID(), event.getState(),
                    event.getNodeState().getNodeID(), event.getNodeState().getState().getProgress());
        } else if (notification.getBody() instanceof Task) {
            final Task<?> task = (Task<?>) notification.getBody();
            _out.println("ended: " + describe(task, queue().getTasks().get(task)));
        } else {
            _out.println(notification.getName() + " " + notification.getBody());
        }
    }

    private static String describe(Task<?> task, Future<?> future) {
        String text = String.format("%s: %.0f%% %s", task.getTitle(), 100 * task.getProgress().getProgress(), task.getProgress().getMessage());
        if (future.isDone()) {
            text += ", " + outcome(future);
            if (task instanceof MediaPackageEditTask && ((MediaPackageEditTask) task).getMediaPackage() != null) {
                text += ", new package in " + ((MediaPackageEditTask) task).getMediaPackage().getRoot();
            }
        }
        return text;
    }

    private static String outcome(Future<?> future) {
        if (future.isCancelled()) {
            return "cancelled";
        }
        try {
            Futures.getDone(future);
            return "done";
        } catch (ExecutionException failure) {
            return "failed: " + failure.getCause();
        }
    }

}
