package ru.garbeto;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import ru.garbeto.fragment.PreviewFragment;

/**
 * Full-screen preview of one image or video. PreviewFragment reads the "imageUrl" extra from this
 * activity's intent and puts its share, download, browser and copy items into the action bar.
 */
public class PreviewActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_activity);

        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PreviewFragment())
                    .commit();
        }
    }
}
