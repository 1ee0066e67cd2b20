/*
 * Base listener that keeps an Android context and answers every task failure with the shared error
 * toast from Utils, leaving completion abstract.
 */
package ru.garbeto.task.listener;

import android.content.Context;

import ru.garbeto.util.Utils;

public abstract class DefaultTaskListener<T> implements TaskListener<T> {

    protected Context context;

    public DefaultTaskListener(Context context) {
        this.context = context;
    }

    @Override
    public void onTaskFailed(Exception exception) {
        Utils.showErrorToast(context);
    }

    @Override
    public abstract void onTaskComplete(T result);
}
