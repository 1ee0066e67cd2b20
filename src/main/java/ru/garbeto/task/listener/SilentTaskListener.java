/*
 * Base listener that ignores task failures; subclasses implement only completion.
 */
package ru.garbeto.task.listener;

public abstract class SilentTaskListener<T> implements TaskListener<T> {

    @Override
    public void onTaskFailed(Exception exception) {
    }

    @Override
    public abstract void onTaskComplete(T result);
}
