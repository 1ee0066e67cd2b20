/*
 * Wraps LoginFragment, binding its views and click handlers when the view is created. onCreate
 * registers this object with its own notifier, and onCreateView keeps the root view. onViewCreated
 * fires the notifier, whose onViewChanged looks up the two text fields and the button, wires the
 * amnesia and yarrr clicks to amnesia() and login(), and then runs init(). onDestroyView clears
 * the stored references.
 */
package ru.garbeto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.garbeto.R;

public final class LoginFragment_ extends LoginFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current notifier is swapped only around init_, so the registration lands on this
        // fragment's notifier and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null whenever no root view is held, that is, before onCreateView or after
        // onDestroyView.
        return contentView_ == null ? null: ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The login layout is the fallback when the superclass creates no view.
            contentView_ = inflater.inflate(R.layout.login, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Nulling the fields matters because the fragment is retained: otherwise it would keep the
        // destroyed views across a configuration change.
        loginEditText = null;
        passwordEditText = null;
        yarrr = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static LoginFragment_.FragmentBuilder_ builder() {
        return new LoginFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        loginEditText = ((EditText) hasViews.internalFindViewById(R.id.login));
        passwordEditText = ((EditText) hasViews.internalFindViewById(R.id.password));
        yarrr = ((Button) hasViews.internalFindViewById(R.id.yarrr));
        // amnesia is looked up here only to attach its click handler, and is skipped if the layout
        // lacks it.
        View view_amnesia = hasViews.internalFindViewById(R.id.amnesia);
        if (view_amnesia!= null) {
            view_amnesia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginFragment_.this.amnesia();
                }
            });
        }
        // yarrr is both a field and the login trigger; each click calls login() again.
        if (yarrr!= null) {
            yarrr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginFragment_.this.login();
                }
            });
        }
        // init() runs last, after fields and click handlers are in place.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<LoginFragment_.FragmentBuilder_, LoginFragment>
    {


        @Override
        public LoginFragment build() {
            LoginFragment_ fragment_ = new LoginFragment_();
            // Arguments collected by the builder are attached before the instance is returned.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
