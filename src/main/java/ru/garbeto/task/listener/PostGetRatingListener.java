/*
 * Turns a JSON rating response into a voters dialog. getVoters flattens the "pros" and "cons"
 * lists into strings. These lists, both counts and a title go into a Bundle for VotersDialog,
 * which is shown through the activity's support fragment manager. A failed task, a response
 * without "ok" or any parsing exception shows an error toast instead.
 */
package ru.garbeto.task.listener;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garbeto.component.dialog.VotersDialog;
import ru.garbeto.util.Utils;

public class PostGetRatingListener implements TaskListener<String> {

    private FragmentActivity activity;

    public PostGetRatingListener(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTaskComplete(String response) {
        try {
            // The test is a case-insensitive substring match on the raw body, made before parsing,
            // so a body that passes but is not valid JSON reaches the catch below.
            if (response.toLowerCase().contains("ok")) {
                JSONObject json = new JSONObject(response);

                // isNull is true for a missing or null "rating", which selects karma; e.g.
                // {"rating": null, "karma": "12"} gives the title "Карма 12".
                boolean karma = json.isNull("rating");
                String rating = json.getString(karma ? "karma" : "rating");

                Bundle bundle = new Bundle();
                bundle.putSerializable("pros", getVoters("pros", json));
                bundle.putSerializable("cons", getVoters("cons", json));
                bundle.putSerializable("pros_count", json.getString("pros_count"));
                bundle.putSerializable("cons_count", json.getString("cons_count"));
                bundle.putSerializable("title", new StringBuilder().append(karma ? "Карма " : "Рейтинг ").append(rating).toString());

                VotersDialog votersDialog = new VotersDialog();
                votersDialog.setArguments(bundle);
                votersDialog.show(activity.getSupportFragmentManager(), "voters");
            } else {
                Utils.showErrorToast(activity);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorToast(activity);
        }
    }

    @Override
    public void onTaskFailed(Exception exception) {
        Utils.showErrorToast(activity);
    }

    /**
     * Builds entries like "a (1)" from {"user":{"login":"a"},"vote":"1"}. A missing or non-array
     * key yields an empty list, and a malformed entry is skipped, so one bad voter never hides the
     * rest.
     */
    private ArrayList<String> getVoters(String key, JSONObject jsonObject) throws JSONException {
        JSONArray array;
        try {
            array = jsonObject.getJSONArray(key);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<String>();
        }
        ArrayList<String> voters = new ArrayList<String>();

        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                String login = object.getJSONObject("user").getString("login");
                String vote = object.getString("vote");
                voters.add(login + " (" + vote + ")");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return voters;
    }
}
