package ru.garbeto;

import android.support.v7.widget.Toolbar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import ru.garbeto.fragment.PostsFragment_;

/**
 * The posts of one blog. The "url" and "title" extras are read by PostsFragment itself: it is
 * added without arguments, so it takes them from this activity's intent.
 */
@EActivity(R.layout.posts_activity)
public class PostsActivity extends ThemedActivity {

    @ViewById(R.id.tool_bar)
    Toolbar toolbar;

    @AfterViews
    public void init() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated activity gets its fragment back from the fragment manager.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new PostsFragment_())
                    .commit();
        }
    }
}
