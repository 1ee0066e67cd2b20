package ru.garbeto.component.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows who voted for a post, comment or karma: the "title" argument (e.g. "Рейтинг 12") as the
 * dialog title, then the "pros" and the "cons" lines ("login (vote)"), each list under a header
 * with its count from "pros_count" / "cons_count".
 */
public class VotersDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        List<String> pros = arguments.getStringArrayList("pros");
        List<String> cons = arguments.getStringArrayList("cons");
        String prosCount = arguments.getString("pros_count");
        String consCount = arguments.getString("cons_count");
        String title = arguments.getString("title");

        Context context = getActivity();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding / 2, padding, 0);
        addVoters(content, "Плюсы: " + prosCount, pros, padding);
        addVoters(content, "Минусы: " + consCount, cons, padding);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content);

        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(scrollView)
                .setPositiveButton("OK", null)
                .create();
    }

    /**
     * Adds a bold header and one line per voter.
     */
    private void addVoters(LinearLayout content, String header, List<String> voters, int padding) {
        TextView headerView = new TextView(getActivity());
        headerView.setText(header);
        headerView.setTypeface(null, Typeface.BOLD);
        headerView.setPadding(0, padding / 2, 0, padding / 4);
        content.addView(headerView);

        for (String voter : voters) {
            TextView voterView = new TextView(getActivity());
            voterView.setText(voter);
            voterView.setPadding(0, padding / 8, 0, padding / 8);
            content.addView(voterView);
        }
    }
}
