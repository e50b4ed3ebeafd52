// Plain stand-in for the host agent's task on a media package.
package cattura.agents.configuration.model.vos.tasks;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.task_queue.vos.Task;

/**
 * A task working on a media package.
 *
 * @param <T> The type of its outcome.
 */
public abstract class MediaPackageTask<T> extends Task<T> {

    private final MediaPackage _sourceMediaPackage;

    /**
     * @param sourceMediaPackage The package worked on, may be null.
     */
    protected MediaPackageTask(MediaPackage sourceMediaPackage) {
        _sourceMediaPackage = sourceMediaPackage;
    }

}
