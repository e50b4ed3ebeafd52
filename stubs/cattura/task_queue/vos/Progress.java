// Working replacement for the maker's task progress.
package cattura.task_queue.vos;

import lombok.Value;

/**
 * A task's progress, from 0 to 1, with a message.
 */
@Value
public class Progress {

    double _progress;
    String _message;

}
