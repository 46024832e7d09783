package app.ui;

/**
 * A piece of work that a screen hands to a task, run on the UI thread once the task is done.
 */
public interface Callback {
    void call();
}
