/*
 * Opens the comment dialog in three setups, a new blog post, an inbox message with free-form
 * recipients, and a message to one known user, each with a Handler that turns the submitted
 * CommentMessage into a JSON body. The handler posts that body with HttpPostTask, and the reply
 * goes through showResposeMessage, which shows either a success toast or the server's first error.
 * Each builder sets the title, arguments and handler before show, since the dialog reads them
 * while building its view or on submit.
 */
package ru.garbeto.component.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garbeto.task.base.HttpPostTask;
import ru.garbeto.task.listener.DefaultTaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.Utils;

public class DialogHelper {

    /**
     * Shown with the "post" argument, so the dialog offers the blog spinner and attaches images
     * rather than inlining them.
     */
    public static void showNewPostDialog(final FragmentActivity activity) {
        CommentDialog commentDialog = new CommentDialog();
        Bundle argument = new Bundle();
        argument.putBoolean("post", true);
        commentDialog.setArguments(argument);
        commentDialog.setTitle("Новый пост");
        commentDialog.setHandler(new Handler() {
            public void handleMessage(Message msg) {
                CommentDialog.CommentMessage message = (CommentDialog.CommentMessage) msg.obj;

                String commentText = message.message;
                String prefix = message.recipients;
                String imageUrl = message.imageUrl;

                // A null prefix, meaning the main site, posts to the bare endpoint; a prefix such
                // as "cats" yields API_CREATE_POST + "?domain_prefix=cats".
                String url = prefix == null ? Commons.API_CREATE_POST : Commons.API_CREATE_POST + "?domain_prefix=" + prefix;

                HttpPostTask task = new HttpPostTask(activity, new DefaultTaskListener<String>(activity) {
                    @Override
                    public void onTaskComplete(String result) {
                        DialogHelper.showResposeMessage(activity, result, "Yarrr!");
                    }
                });

                // The body is {"body": text}, plus a "media" object with the url and type "image"
                // when an image was uploaded; a JSONException leaves whatever was already put, and
                // the request is still sent.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("body", commentText);
                    if (imageUrl != null) {
                        JSONObject mediaObject = new JSONObject();
                        mediaObject.put("url", imageUrl);
                        mediaObject.put("type", "image");
                        obj.put("media", mediaObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                task.setBody(obj.toString());
                task.addHeader("Content-Type", "application/json");
                task.execute(url);
            }
        });

        commentDialog.show(activity.getSupportFragmentManager(), "comment");
    }

    /**
     * Treats a reply with no "errors" key, or a null one, as success and toasts the given text;
     * otherwise it shows the first error's "description" object as JSON text in a long toast.
     * Malformed JSON, or a description that is not an object, only prints the stack trace, so the
     * user sees nothing.
     */
    private static void showResposeMessage(Activity activity, String result, String success) {
        try {
            JSONObject response = new JSONObject(result);
            if (response.isNull("errors")) {
                Utils.showToast(activity, success);
            } else {
                String text = response.getJSONArray("errors")
                        .getJSONObject(0)
                        .getJSONObject("description")
                        .toString();
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inbox mode shows the recipients row; a submit with empty text or empty recipients sends
     * nothing.
     */
    public static void showInboxDialog(final FragmentActivity activity, Fragment fragment) {
        final CommentDialog dialog = new CommentDialog();
        Bundle argument = new Bundle();
        argument.putBoolean("inbox", true);
        dialog.setArguments(argument);

        dialog.setHandler(new Handler() {
            public void handleMessage(Message msg) {
                CommentDialog.CommentMessage message = (CommentDialog.CommentMessage) msg.obj;
                if (message.message.isEmpty() || message.recipients.isEmpty()) {
                    return;
                }

                // Both inbox builders post the same shape, {"text": ..., "recipients": [{"login":
                // ...}]}, to API_NEW_INBOX_URL.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("text", message.message);
                    JSONArray recipients = new JSONArray();
                    // Recipients are split on commas and trimmed, so "a, b" sends "a" and "b", and
                    // a trailing comma adds nothing.
                    for (String login : message.recipients.split(",")) {
                        JSONObject recipient = new JSONObject();
                        recipient.put("login", login.trim());
                        recipients.put(recipient);
                    }
                    obj.put("recipients", recipients);
                    Log.d("Garbeto", "inbox payload = " + obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                HttpPostTask task = new HttpPostTask(activity, new DefaultTaskListener<String>(activity) {
                    @Override
                    public void onTaskComplete(String result) {
                        DialogHelper.showResposeMessage(activity, result, "Инбокс отправлен");
                    }
                });

                task.setBody(obj.toString());
                task.addHeader("Content-Type", "application/json");
                task.execute(Commons.API_NEW_INBOX_URL);
            }
        });

        dialog.setTitle("Новый инбокс");
        // The target fragment receives the draft text through onActivityResult with request code 1
        // on cancel; a target must belong to the dialog's fragment manager, so the dialog is shown
        // through the fragment's own one (a page of the main pager has its parent's child manager).
        dialog.setTargetFragment(fragment, 1);
        dialog.show(fragment.getFragmentManager(), "comment");
    }

    /**
     * No arguments are set, so the dialog hides both the recipients row and the blog spinner; the
     * recipient is the login captured here, and the recipients text in the message is not read.
     */
    public static void showProfileInboxDialog(final FragmentActivity activity, final String login) {
        CommentDialog commentDialog = new CommentDialog();
        commentDialog.setTitle("Сообщение " + login);
        commentDialog.setHandler(new Handler() {
            public void handleMessage(Message msg) {
                CommentDialog.CommentMessage message = (CommentDialog.CommentMessage) msg.obj;
                // An empty text or login makes submit send nothing.
                if (message.message.isEmpty() || login.isEmpty()) {
                    return;
                }

                JSONObject obj = new JSONObject();
                try {
                    obj.put("text", message.message);
                    JSONArray recipients = new JSONArray();
                    JSONObject recipient = new JSONObject();
                    recipient.put("login", login);
                    recipients.put(recipient);
                    obj.put("recipients", recipients);
                    Log.d("Garbeto", "inbox payload = " + obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                HttpPostTask task = new HttpPostTask(activity, new DefaultTaskListener<String>(activity) {
                    @Override
                    public void onTaskComplete(String result) {
                        DialogHelper.showResposeMessage(activity, result, "Инбокс отправлен");
                    }
                });

                task.setBody(obj.toString());
                task.addHeader("Content-Type", "application/json");
                task.execute(Commons.API_NEW_INBOX_URL);
            }
        });

        // Shown under the tag "inbox" through the activity's manager with no target fragment, so a
        // cancelled draft is not handed back anywhere.
        commentDialog.show(activity.getSupportFragmentManager(), "inbox");
    }
}
