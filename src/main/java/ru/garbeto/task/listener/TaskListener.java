/*
 * Callback contract: one method takes a typed result, the other an exception.
 */
package ru.garbeto.task.listener;

public interface TaskListener<T> {

    void onTaskComplete(T result);

    void onTaskFailed(Exception exception);
}
