/*
 * Declares start, pause and cancel controls, plus delay and interval setters for a task.
 */
package unnamed;

public interface ScheduledTask {

    void start();

    void pause();

    void setDelay(long delayMs);

    void setInterval(long intervalMs);

    void cancel();
}
