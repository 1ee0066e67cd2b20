/*
 * Logs a user in and moves on to the main screen. login() posts the trimmed username and password
 * as JSON and shows a progress dialog. On a response with no errors it stores sid, uid and login
 * in Settings and starts three tasks that share one latch. A background task waits on that latch,
 * then dismisses the dialog and restarts MainActivity_ on a cleared task. An error response, bad
 * JSON or a failed request dismisses the dialog and shows a toast.
 */
package ru.garbeto.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.concurrent.CountDownLatch;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garbeto.MainActivity_;
import ru.garbeto.R;
import ru.garbeto.task.base.HttpPostTask;
import ru.garbeto.task.http.CsrfTokenTask;
import ru.garbeto.task.http.MyBlogsTask;
import ru.garbeto.task.http.ProfileTask;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.Settings;
import ru.garbeto.util.Utils;

@EFragment(R.layout.login)
public class LoginFragment extends Fragment {

    @ViewById(R.id.login)
    EditText loginEditText;

    @ViewById(R.id.password)
    EditText passwordEditText;

    @ViewById(R.id.yarrr)
    Button yarrr;

    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not recreated on configuration changes, so onCreate does not run
        // again and the progressDialog field keeps its value.
        setRetainInstance(true);
    }

    /**
     * Empty hook that runs once the views are bound.
     */
    @AfterViews
    public void init(){

    }

    @Click(R.id.amnesia)
    public void amnesia() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://garbeto.ru/amnesia/")));
    }

    @Click(R.id.yarrr)
    public void login() {
        Utils.hideKeyboard(getActivity());
        // Declared final so the response listener can read the submitted username back out of it.
        final JSONObject loginJson = new JSONObject();
        try {
            // Both fields are trimmed, so " bob " is sent as "bob"; the password is trimmed as
            // well.
            loginJson.put("username", loginEditText.getText().toString().trim());
            loginJson.put("password", passwordEditText.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpPostTask task = new HttpPostTask(getActivity(), new TaskListener<String>() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                    // A missing or null "errors" key counts as success. If sid or uid is absent,
                    // getString throws and the catch below sends control to onTaskFailed.
                    if (json.isNull("errors")) {
                        String sid = json.getString("sid");
                        String uid = json.getString("uid");
                        String login = loginJson.getString("username");
                        // The session is stored and the follow-up tasks started only when both sid
                        // and uid are non-empty.
                        if (!Utils.isNullOrEmpty(sid) && !Utils.isNullOrEmpty(uid)) {
                            Settings.setString(Settings.COOKIE_SID, sid);
                            Settings.setString(Settings.COOKIE_UID, uid);
                            Settings.setString(Settings.KEY_LOGIN, login);

                            // The count of 3 matches the three tasks below, each of which receives
                            // the latch; the waiting task goes on once the count reaches zero.
                            final CountDownLatch latch = new CountDownLatch(3);

                            // THREAD_POOL_EXECUTOR lets the three tasks run side by side instead
                            // of queuing on AsyncTask's default serial executor.
                            new MyBlogsTask(getActivity(), null, latch)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Commons.API_MY_BLOGS_URL);

                            new ProfileTask(getActivity(), latch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, login);

                            new CsrfTokenTask(getActivity(), latch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            // The wait runs off the main thread, which stays free while the tasks
                            // run; the screen changes once they have all finished.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        latch.await();
                                    } catch (InterruptedException e) {
                                        // An interrupt is only logged, and control still goes on
                                        // to onPostExecute and the screen change.
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    // onPostExecute runs on the main thread, so the dialog can be
                                    // dismissed and the activity started here.
                                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                                    Intent intent = new Intent(getActivity(), MainActivity_.class);
                                    // CLEAR_TASK together with NEW_TASK removes the login screen
                                    // from the back stack, so Back does not lead back to it.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    getActivity().finish();
                                    startActivity(intent);
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                        // Only the first error is shown, and its whole "description" object
                        // appears as JSON text in the toast.
                        JSONObject jsonObject = json.getJSONArray("errors").getJSONObject(0).getJSONObject("description");
                        Toast.makeText(getActivity(), jsonObject.toString(), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures take the same path as a failed request: the dialog is
                    // dismissed and the generic error toast is shown.
                    onTaskFailed(e);
                }
            }

            @Override
            public void onTaskFailed(Exception e) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                Utils.showErrorToast(getActivity());
            }
        });
        // Body and Content-Type are set before execute, because the request is built from them.
        task.setBody(loginJson.toString());
        task.addHeader("Content-Type", "application/json");
        // Plain execute queues the login request on AsyncTask's default serial executor.
        task.execute(Commons.API_LOGIN_URL);
        // The dialog is assigned after the request starts, which is why each listener path checks
        // it for null before dismissing it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Вызываем больничку...");
        progressDialog.show();
    }
}
