/*
 * Shows the notifications passed in the "notifications" argument in a full-screen dialog without a
 * title. When that list is non-empty, it also tells the server the notifications were seen and, on
 * success, saves the seen time in settings. "Read all" posts to the server and, once the post
 * succeeds, marks every listed notification read and refreshes the list. The other button closes
 * the dialog and hands over to the host activity.
 */
package ru.garbeto.component.dialog;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;

import ru.garbeto.MainActivity;
import ru.garbeto.R;
import ru.garbeto.component.ScrollingLinearLayoutManager;
import ru.garbeto.fragment.NotificationsFragment;
import ru.garbeto.model.Notification;
import ru.garbeto.task.base.HttpPostTask;
import ru.garbeto.task.listener.DefaultTaskListener;
import ru.garbeto.task.listener.SilentTaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.Settings;
import ru.garbeto.util.Utils;

/**
 * Dialog for notifications list / read all notifications.
 * On dismiss invalidates the options menu.
 * Opens the "all notifications" page on the all notifications button click
 */
public class NotificationsDialog extends AppCompatDialogFragment {

    /**
     * Stays null when no notifications were passed, which the read-all callback checks.
     */
    private NotificationsFragment.NotificationsAdapter adapter;
    private RecyclerView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to precede onCreateDialog, so it is called in onCreate; STYLE_NO_TITLE
        // drops the title bar.
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stretches the dialog window to fill the screen each time it resumes.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Utils.log("Dismiss");
        super.onDismiss(dialog);
        getActivity().invalidateOptionsMenu();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notifications_dialog, container);

        AppCompatButton allNotifications = view.findViewById(R.id.all_notifications);
        AppCompatButton readAll = view.findViewById(R.id.read_all);
        readAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // executeOnExecutor with THREAD_POOL_EXECUTOR runs this alongside other AsyncTasks
                // instead of queuing it on the default serial executor.
                new HttpPostTask(getActivity(), new DefaultTaskListener<String>(getActivity()) {
                    @Override
                    public void onTaskComplete(String data) {
                        // No list was shown when there were no notifications
                        if (NotificationsDialog.this.adapter == null) {
                            return;
                        }
                        // Read state is changed locally only after the server accepts the request.
                        for (Notification notification : NotificationsDialog.this.adapter.getNotifications()) {
                            notification.setUnread(false);
                        }
                        NotificationsDialog.this.adapter.notifyDataSetChanged();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Commons.API_MARK_NOTIFICATION_READ_ALL_URL);
            }
        });
        allNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must be MainActivity, or the cast on the next line throws.
                NotificationsDialog.this.dismiss();
                ((MainActivity) getActivity()).showNotificationsFragment();
            }
        });

        list = view.findViewById(R.id.list);
        ScrollingLinearLayoutManager layoutManager = new ScrollingLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false, 1000);
        list.setLayoutManager(layoutManager);

        // The argument may be missing or empty; then no adapter is set and no seen request is
        // sent.
        List<Notification> notifications = (List<Notification>) getArguments().getSerializable("notifications");
        if (notifications != null && !notifications.isEmpty()) {
            adapter = new NotificationsFragment.NotificationsAdapter(notifications, getActivity());
            list.setAdapter(adapter);

            new HttpPostTask(getActivity(), new SilentTaskListener<String>() {
                @Override
                public void onTaskComplete(String data) {
                    // Saves the seen time in whole seconds since the epoch, and only after the
                    // server call succeeds.
                    Settings.setLong(Settings.KEY_NOTIFICATION_SEEN_AT, System.currentTimeMillis() / 1000);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Commons.API_MARK_NOTIFICATION_SEEN_URL);
        }

        return view;
    }

}
