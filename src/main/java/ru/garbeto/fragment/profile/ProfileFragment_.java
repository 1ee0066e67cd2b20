/*
 * Subclass that binds the layout views and triggers ProfileFragment.init. onCreate registers this
 * instance with its own notifier, onCreateView inflates the layout if the parent supplies no view,
 * and onViewCreated fires the notifier. That in turn calls onViewChanged, which looks up the view
 * fields and then runs init. onDestroyView clears the view references, and the nested builder
 * creates an instance carrying the arguments.
 */
package ru.garbeto.fragment.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.garbeto.R;

public final class ProfileFragment_
    extends ProfileFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is put back after registration, so this fragment's listener lands
        // only in its own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view exists or after it has been destroyed.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is preferred, and the layout is inflated without attaching it to the
        // container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.profile_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these keeps the retained instance from holding views of a destroyed hierarchy.
        this.contentView_ = null;
        this.about = null;
        this.friendsTitle = null;
        this.contactsTitle = null;
        this.friendsLayout = null;
        this.contactsLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying here binds the fields and runs init, after the view tree is complete.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ProfileFragment_ .FragmentBuilder_ builder() {
        return new ProfileFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.about = ((WebView) hasViews.internalFindViewById(R.id.about));
        this.friendsTitle = ((TextView) hasViews.internalFindViewById(R.id.friends_title));
        this.contactsTitle = ((TextView) hasViews.internalFindViewById(R.id.contacts_title));
        this.friendsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.profile_friends));
        this.contactsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.profile_contacts));
        // init is called only after every field above is assigned, because it uses them directly.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ProfileFragment_ .FragmentBuilder_, ProfileFragment>
    {


        @Override
        public ProfileFragment build() {
            // The builder always produces this subclass, so the views get bound, even though its
            // declared return type is the parent.
            ProfileFragment_ fragment_ = new ProfileFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
