// Working replacement for the maker's task queue task.
package cattura.task_queue.vos;

import java.util.concurrent.Callable;

import lombok.Getter;
import lombok.Setter;

/**
 * A titled unit of work whose progress the queue shows.
 *
 * @param <T> The type of its outcome.
 */
public abstract class Task<T> implements Callable<T> {

    @Getter
    @Setter
    private volatile String _title;

    @Getter
    private volatile Progress _progress = new Progress(0, "");

    /**
     * @param progress The task's new progress.
     */
    public void updateProgress(Progress progress) {
        _progress = progress;
    }

    /**
     * @return Whether the queue may start the task now.
     */
    public boolean canRun() {
        return true;
    }

}
