// Plain stand-in for the host agent's task queue.
package cattura.agents.configuration.model.proxies;

import cattura.task_queue.vos.Task;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Runs tasks once they can run and sends {@code TASK_ENDED} with the task when one ends.
 */
public class TaskQueueProxy extends Proxy {

    /**
     * The proxy's name.
     */
    public static final String NAME = TaskQueueProxy.class.getName();

    private final ListeningExecutorService _executor = MoreExecutors.listeningDecorator(
            Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("task %d").build()));
    private final Map<Task<?>, ListenableFuture<?>> _tasks = new LinkedHashMap<>();

    /**
     * The proxy's name.
     */
    public TaskQueueProxy() {
        super(NAME);
    }

    /**
     * Queues the task; it starts once {@code canRun()} is true, checked every second.
     *
     * @param task The task.
     * @param <T>  The type of its outcome.
     * @return The task's outcome.
     */
    public synchronized <T> ListenableFuture<T> submitProcessingTask(Task<T> task) {
        final ListenableFuture<T> future = _executor.submit(() -> {
            while (!task.canRun()) {
                Thread.sleep(1000);
            }
            return task.call();
        });
        _tasks.put(task, future);
        future.addListener(() -> sendNotification("TASK_ENDED", task), MoreExecutors.directExecutor());
        return future;
    }

    /**
     * @return Every task queued, with its outcome.
     */
    public synchronized Map<Task<?>, ListenableFuture<?>> getTasks() {
        return ImmutableMap.copyOf(_tasks);
    }

    /**
     * @return The tasks queued that have not ended.
     */
    public List<Task> getRunningTasks() {
        return getTasks().entrySet().stream().filter(entry -> !entry.getValue().isDone()).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * Cancels the task, interrupting it.
     *
     * @param task The task.
     */
    public void cancel(Task task) {
        getTasks().get(task).cancel(true);
    }

}
