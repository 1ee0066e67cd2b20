/*
 * Shows a post's inbox in a full-screen dialog whose content depends on whether the saved login is
 * the post's author. The author gets two pages: an editor for the post's HTML body and a
 * participants list with a field for new logins. The author also gets submit and cancel buttons.
 * Anyone else sees only the participants page. A FragmentTabHost and a ViewPager are kept on the
 * same index by a pair of listeners, and the pager adapter records each page fragment so submit
 * can read the text and new logins. Submit builds a JSON body and sends it as a PATCH. In the
 * editor, a picked or captured image is copied to a file and uploaded, and the returned URL is
 * inserted as an image tag.
 */
package ru.garbeto.component.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garbeto.R;
import ru.garbeto.fragment.profile.ProfileActivity_;
import ru.garbeto.model.Post;
import ru.garbeto.task.base.HttpPatchTask;
import ru.garbeto.task.http.UploadMediaTask;
import ru.garbeto.task.listener.DefaultTaskListener;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.Settings;
import ru.garbeto.util.Utils;

public class InboxDialog extends DialogFragment {

    /**
     * Tab strip used only as page indicators; kept in step with viewPager by the listeners set in
     * onCreateView.
     */
    private FragmentTabHost mTabHost;
    /**
     * post, isUserInbox and participants are set in onCreateDialog, which runs before
     * onCreateView, so the view code and the adapter can rely on them.
     */
    private Post post;
    private boolean isUserInbox;
    private ViewPager viewPager;
    /**
     * Logins from the "participants" argument; submit appends new logins to this list and sends
     * the whole list as recipients.
     */
    private ArrayList<String> participants;
    /**
     * Besides feeding the pager, the adapter is where submit finds the page fragments.
     */
    private InboxPagerAdapter adapter;


    @Nullable
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires the "post" and "participants" arguments, and a post with a non-null author,
        // since equalsIgnoreCase is called on it.
        post = (Post) getArguments().getSerializable("post");
        // Only the author, matched against the saved login ignoring case, gets the editor page and
        // the submit and cancel buttons.
        isUserInbox = post.getAuthor().equalsIgnoreCase(Settings.getString(Settings.KEY_LOGIN));
        participants = (ArrayList<String>) getArguments().getSerializable("participants");

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to come before the window content is set, so it is done on the fresh
        // dialog here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Stretches the dialog window to fill the screen each time the fragment resumes.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.inbox_dialog, container);

        mTabHost = (FragmentTabHost) view.findViewById(R.id.tabs);
        // setup must be called before any addTab; the tab fragments live in the child fragment
        // manager.
        mTabHost.setup(getActivity(), getChildFragmentManager());

        // Each tab's content is a plain, empty Fragment class, so tabs only act as indicators
        // while the pager shows the real pages. Tab indexes match page indexes: two for the
        // author, one otherwise, as in getCount.
        if (isUserInbox) {
            mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator("Инбокс"), android.support.v4.app.Fragment.class, null);
        }
        mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator("Участники"), android.support.v4.app.Fragment.class, null);

        adapter = new InboxPagerAdapter(getChildFragmentManager());
        adapter.setTitles(isUserInbox ? new String[]{"Участники"} : new String[]{"Инбокс", "Участники"});
        viewPager = (ViewPager) view.findViewById(R.id.inbox_pager);
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A swipe selects the tab with the same index.
                mTabHost.setCurrentTab(position);
            }
        });

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // A tab tap moves the pager to the same index; each listener sets the other to the
                // index it already holds, so no further change fires and the pair does not loop.
                viewPager.setCurrentItem(mTabHost.getCurrentTab());
            }
        });


        Button cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InboxDialog.this.dismiss();
            }
        });

        Button submitButton = view.findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed only after the PATCH completes successfully, with a
                // toast first.
                HttpPatchTask httpPatchTask = new HttpPatchTask(getActivity(), new DefaultTaskListener<String>(getActivity()) {
                    @Override
                    public void onTaskComplete(String data) {
                        Utils.showToast(InboxDialog.this.getActivity(), "Инбокс обновлен");
                        InboxDialog.this.dismiss();
                    }
                });

                // Resulting shape: {"text": "...", "recipients": [{"login": "a"}, ...]}.
                JSONObject payload = new JSONObject();
                try {

                    // Index 0 assumes the fragments list is in page order, with the author's text
                    // page first. A non-author never reaches here, because submit is hidden.
                    InboxFragment inboxFragment = (InboxFragment) adapter.getFragments().get(0);
                    // The text is sent only when the editor page is present.
                    if (inboxFragment != null) {
                        payload.put("text", inboxFragment.getEditText().getText().toString());
                    }

                    // For the author, page 1 is the participants page; its field holds new logins
                    // separated by commas.
                    InboxParticipantsFragment inboxParticipantsFragment = (InboxParticipantsFragment) adapter.getFragments().get(1);
                    String newLoginString = inboxParticipantsFragment.getNewParticipants().getText().toString();
                    // Example: " alice, ,bob" splits into " alice", " " and "bob"; the blank piece
                    // is skipped below, so alice and bob are added. Trailing empty pieces are
                    // dropped by split itself.
                    String[] newLogins = newLoginString.split(",");
                    for (String newLogin : newLogins) {
                        if (!newLogin.trim().isEmpty()) {
                            // New logins go after the existing ones, trimmed, in the order typed.
                            participants.add(newLogin.trim());
                        }
                    }

                    // Every login becomes an object with a single "login" key.
                    JSONArray participantsArray = new JSONArray();
                    for (String login : participants) {
                        JSONObject participant = new JSONObject();
                        participant.put("login", login);
                        participantsArray.put(participant);
                    }

                    payload.put("recipients", participantsArray);

                    Log.d("Garbeto", "Update inbox payload = " + payload);

                    httpPatchTask.setBody(payload.toString());
                    // replaceAll removes every "p" in the id, so "p123" becomes "123", which fills
                    // the placeholder of API_INBOX_EDIT.
                    httpPatchTask.execute(String.format(Commons.API_INBOX_EDIT, post.getId().replaceAll("p", "")));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Non-authors see the dialog without submit or cancel.
        submitButton.setVisibility(isUserInbox ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(isUserInbox ? View.VISIBLE : View.GONE);

        return view;
    }


    /**
     * Builds the pages and records each fragment in page order, so submit can read their fields.
     */
    public class InboxPagerAdapter extends FragmentPagerAdapter {

        /**
         * Set through setTitles right after construction and read by getPageTitle.
         */
        String[] titles;
        /**
         * Fragments in page order, filled by getItem and, after recreation, by instantiateItem.
         */
        List<Fragment> fragments = new ArrayList<>();

        public InboxPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // Every page gets the same post, participants list and author flag as arguments.
            Bundle args = new Bundle();
            args.putSerializable("post", post);
            args.putSerializable("participants", participants);
            args.putBoolean("isUserInbox", isUserInbox);

            // For the author page 0 is the editor and page 1 the participants; otherwise the only
            // page is the participants page.
            if (isUserInbox) {
                if (position == 0) {
                    fragment = new InboxFragment();
                } else fragment = new InboxParticipantsFragment();
            } else {
                fragment = new InboxParticipantsFragment();
            }
            // getItem runs inside super.instantiateItem, so a new fragment is already recorded
            // when instantiateItem checks and is not added twice.
            fragments.add(fragment);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A recreated dialog gets its pages back from the fragment manager without getItem, so
            // they are recorded here, each at its page's index.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (!fragments.contains(fragment)) {
                // Example: restored out of order, page 1 goes in at min(1, 0) = 0, then page 0 is
                // inserted at min(0, 1) = 0, pushing page 1 to index 1.
                fragments.add(Math.min(position, fragments.size()), fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must agree with the branches in getItem and with the number of tabs added in
            // onCreateView.
            return isUserInbox ? 2 : 1;
        }

        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        public void setTitles(String[] titles) {
            this.titles = titles;
        }

        public List<Fragment> getFragments() {
            return fragments;
        }
    }


    /**
     * Participants page: lists the logins; the author can also remove them or type new ones.
     */
    public static class InboxParticipantsFragment extends Fragment {
        ListView participantsView;
        List<String> participants;
        /**
         * Comma-separated new logins read by the dialog's submit; null until onCreateView has run.
         */
        EditText newParticipants;
        private boolean isUserInbox;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The author flag from the arguments decides whether adding and removing are offered.
            isUserInbox = getArguments().getBoolean("isUserInbox");

            View view = inflater.inflate(R.layout.participants_fragment, container, false);
            participantsView = (ListView) view.findViewById(R.id.participants);
            newParticipants = view.findViewById(R.id.new_participants);
            newParticipants.setVisibility(isUserInbox ? View.VISIBLE : View.GONE);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Read in onActivityCreated, after the view exists, so participantsView is already
            // set.
            participants = (ArrayList<String>) getArguments().getSerializable("participants");

            // The ArrayAdapter is backed by this same list, so removing from it and calling
            // notifyDataSetChanged updates the rows.
            ArrayAdapter participantsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.participants_fragment_item, participants) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = getLayoutInflater(savedInstanceState).inflate(R.layout.participants_fragment_item, null);
                    TextView loginView = (TextView) view.findViewById(R.id.login);

                    final String userName = participants.get(position);
                    loginView.setText(userName);
                    loginView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ProfileActivity_.class);
                            // The login is passed under the "login" extra after
                            // Utils.encodeString.
                            intent.putExtra("login", Utils.encodeString(userName));
                            startActivity(intent);
                        }
                    });

                    TextView removeButton = view.findViewById(R.id.remove_participant);
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // remove(Object) drops the first matching login by value, so the right
                            // entry goes even after earlier rows were removed.
                            participants.remove(userName);
                            notifyDataSetChanged();
                        }
                    });
                    removeButton.setVisibility(isUserInbox ? View.VISIBLE : View.GONE);

                    return view;
                }
            };
            participantsView.setAdapter(participantsAdapter);
        }

        public EditText getNewParticipants() {
            return newParticipants;
        }

        public void setNewParticipants(EditText newParticipants) {
            this.newParticipants = newParticipants;
        }
    }


    /**
     * Editor page holding the post's HTML body, with buttons that insert tags, links and images
     * into the text.
     */
    public static class InboxFragment extends Fragment {
        private EditText editText;
        private boolean isUserInbox;

        /**
         * Request codes that onActivityResult uses to tell a gallery pick (1) from a camera shot
         * (2).
         */
        private static int RESULT_LOAD_IMAGE = 1;
        private static int RESULT_CAPTURE_IMAGE = 2;

        /**
         * Cursor offset saved before leaving for the gallery or camera, so the uploaded image
         * lands there; -1 means none is saved and the live cursor is used.
         */
        private int lastCursorPosition = -1;
        /**
         * Absolute path of the last file made by createImageFile; the camera result is read from
         * it.
         */
        String mCurrentPhotoPath;

        @Nullable
        @Override

        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.inbox_fragment, container, false);

            editText = (EditText) view.findViewById(R.id.text);

            Button bold = (Button) view.findViewById(R.id.bold);
            // Each formatting button wraps the selection, or the cursor, in its tag pair.
            bold.setOnClickListener(new TagWrapperListener("<b>", "</b>", editText));

            Button italic = (Button) view.findViewById(R.id.italic);
            italic.setOnClickListener(new TagWrapperListener("<i>", "</i>", editText));

            Button underline = (Button) view.findViewById(R.id.underline);
            underline.setOnClickListener(new TagWrapperListener("<u>", "</u>", editText));

            Button irony = (Button) view.findViewById(R.id.irony);
            irony.setOnClickListener(new TagWrapperListener("<irony>", "</irony>", editText));

            final ImageButton link = (ImageButton) view.findViewById(R.id.link);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Created on the UI thread during the click, so the URL message is handled on
                    // that thread.
                    Handler linkHandler = new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            if (message.obj != null) {
                                String url = message.obj.toString();
                                TagWrapperListener tagWrapperListener = new TagWrapperListener("<a href=\"" + url + "\">", "</a>", editText);
                                // The typed URL becomes the href of an anchor around the
                                // selection; a message with a null obj is skipped.
                                tagWrapperListener.onClick(link);
                            }
                        }
                    };
                    showImageUrlInsertDialog(getActivity(), linkHandler);
                }
            });

            ImageButton photo = view.findViewById(R.id.photo);
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isAdded guards against a detached fragment, where getActivity would be null.
                    if (isAdded()) {
                        Handler imageHandler = new Handler() {
                            @Override
                            public void handleMessage(Message message) {
                                if (message.obj != null) {
                                    String url = message.obj.toString();
                                    // Choosing the URL option clears the saved position, so this
                                    // inserts at the live cursor.
                                    insertImageTag(url);
                                }
                            }
                        };
                        showImageInsertDialog(getActivity(), imageHandler);
                    }
                }
            });
            return view;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Post post = (Post) getArguments().getSerializable("post");
            String text = post.getHtml();
            // Keeps only the trimmed text between <body> and </body>; 6 is the length of "<body>".
            // Example: "<html><body> hi </body></html>" gives "hi". Text without <body> is used
            // whole; text with it must also contain </body>, or substring throws.
            String body = text.contains("<body>") ? text.substring(text.indexOf("<body>") + 6, text.indexOf("</body>")).trim() : text;

            editText.setText(body);
        }


        private boolean shouldAskPermission() {
            // True from API 23, where storage permission is granted at run time.
            boolean should = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
            Log.d("Garbeto", "shouldAskPermission = " + should);
            return should;
        }

        public class TagWrapperListener implements View.OnClickListener {
            private EditText textArea;
            private String startTag;
            private String endTag;

            public TagWrapperListener(String startTag, String endTag, EditText textArea) {
                this.startTag = startTag;
                this.endTag = endTag;
                this.textArea = textArea;
            }

            @Override
            public void onClick(View v) {
                // A selection made backward has its start after its end, so the two are ordered.
                int start = Math.min(this.textArea.getSelectionStart(), this.textArea.getSelectionEnd());
                int end = Math.max(this.textArea.getSelectionStart(), this.textArea.getSelectionEnd());
                String text = this.textArea.getText().toString();

                String selection = text.substring(start, end);

                // Empty selection: the pair goes in at the cursor, which lands between the tags.
                // Example: "ab" with the cursor at 1 and <b> becomes "a<b></b>b" with the cursor
                // at 1 + 3 = 4.
                if (selection.equals("")) {
                    String firstHalf = text.substring(0, start);
                    String lastHalf = text.substring(start, text.length());
                    this.textArea.setText(firstHalf + this.startTag + this.endTag + lastHalf);
                    this.textArea.setSelection(start + this.startTag.length());
                } else {
                    String firstHalf = text.substring(0, start);
                    String lastHalf = text.substring(end, text.length());
                    // Example: "hello world" with 0 to 5 selected becomes "<b>hello</b> world".
                    this.textArea.setText(firstHalf + this.startTag + selection + this.endTag + lastHalf);
                }
            }
        }

        public EditText getEditText() {
            return editText;
        }

        private void insertImageTag(String imagePath) {
            // The live cursor is used unless a position was saved before a gallery pick or camera
            // shot.
            int start = editText.getSelectionStart();
            if (lastCursorPosition != -1) {
                start = lastCursorPosition;
                editText.setSelection(start);
            }

            String text = editText.getText().toString();
            String firstHalf = text.substring(0, start);
            String lastHalf = text.substring(start, text.length());

            String imageTag = "<img src='" + imagePath + "'/>";
            editText.setText(firstHalf + imageTag + lastHalf);
            // Example: text "ab", saved position 1, path "u" gives "a<img src='u'/>b"; the tag is
            // 14 characters long, so the cursor ends at 15, just after it.
            editText.setSelection(start + imageTag.length());

            // Clearing the saved position makes the next insert use the live cursor again.
            lastCursorPosition = -1;

            Utils.showKeyboard(getActivity());
        }

        public File createImageFile() throws IOException {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            // The file lives in the public Pictures directory; callers answer an IOException by
            // requesting write permission on API 23 and later.
            File storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

            // The camera branch and onActivityResult rely on this path.
            mCurrentPhotoPath = image.getAbsolutePath();
            return image;
        }

        private void showImageInsertDialog(final Context context, final Handler handler) {
            // Option 0 asks for a URL, option 1 picks from the gallery, and any other option uses
            // the camera.
            String[] items = context.getResources().getStringArray(R.array.insert_image_from);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // An image by URL goes at the live cursor, not at one saved for an earlier
                        // pick.
                        lastCursorPosition = -1;
                        showImageUrlInsertDialog(context, handler);
                    } else if (which == 1) {
                        // Saves the cursor before the picker takes focus away.
                        lastCursorPosition = editText.getSelectionStart();
                        File imageFile = null;
                        try {
                            imageFile = createImageFile();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            if (shouldAskPermission()) {
                                String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                                // Activity.requestPermissions exists only from API 23, hence the
                                // check; the pick is abandoned and the user has to choose again.
                                getActivity().requestPermissions(perms, 200);
                            }
                            return;
                        }

                        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                        startActivityForResult(i, RESULT_LOAD_IMAGE);
                        Utils.hideKeyboard2(getActivity(), editText);
                    } else {
                        lastCursorPosition = editText.getSelectionStart();
                        // Cleared so that if file creation fails, the camera result cannot reuse
                        // an older path.
                        mCurrentPhotoPath = null;

                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                            // Error occurred while creating the File
                            ex.printStackTrace();
                            if (shouldAskPermission()) {
                                String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                                getActivity().requestPermissions(perms, 200);
                            }
                            return;
                        }

                        if (photoFile != null) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes the photo into the file whose path is now in
                            // mCurrentPhotoPath.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            startActivityForResult(takePictureIntent, RESULT_CAPTURE_IMAGE);
                        }
                    }
                }
            });

            builder.create().show();
        }


        private void showImageUrlInsertDialog(final Context context, final Handler handler) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final EditText input = new EditText(context);
            input.setMinHeight(150);
            builder.setTitle(R.string.insert_url);
            builder.setView(input);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The trimmed text is sent as the message object; Cancel sends nothing, so the
                    // handler is not called.
                    String url = input.getText().toString().trim();
                    Message message = new Message();
                    message.obj = url;
                    handler.sendMessage(message);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Only these two request codes with RESULT_OK are handled; a cancelled pick or shot
            // does nothing.
            if ((requestCode == RESULT_LOAD_IMAGE || requestCode == RESULT_CAPTURE_IMAGE) && resultCode == Activity.RESULT_OK) {

                String path = null;
                if (requestCode == RESULT_CAPTURE_IMAGE) {
                    // Camera: the photo is already in the file made before the shot.
                    if (mCurrentPhotoPath != null) {
                        path = mCurrentPhotoPath;
                    }
                } else if (requestCode == RESULT_LOAD_IMAGE && data != null) {
                    File imageFile;
                    try {
                        // Gallery: the chosen content is copied into a new local file so it can be
                        // uploaded by path.
                        imageFile = createImageFile();
                    } catch (IOException ex) {
                        if (shouldAskPermission()) {
                            String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                            getActivity().requestPermissions(perms, 200);
                        }
                        return;
                    }

                    Uri selectedImage = data.getData();

                    InputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    try {
                        inputStream = getActivity().getContentResolver().openInputStream(selectedImage);
                        outputStream = new FileOutputStream(imageFile);
                        IOUtils.copy(inputStream, outputStream);
                        // path is set only after the copy completes; on error the partial file is
                        // deleted and path stays null.
                        path = imageFile.getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Utils.showErrorToast(getActivity());
                        imageFile.delete();
                    } finally {
                        // closeQuietly accepts null streams, which covers a failure before either
                        // stream was opened.
                        IOUtils.closeQuietly(inputStream);
                        IOUtils.closeQuietly(outputStream);
                    }
                }

                // The server's JSON reply must hold "media_url"; that URL, not the local path, is
                // inserted at the saved cursor.
                final UploadMediaTask uploadMediaTask = new UploadMediaTask(getActivity(), new TaskListener<String>() {
                    @Override
                    public void onTaskComplete(String data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            String mediaUrl = jsonObject.getString("media_url");
                            insertImageTag(mediaUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.showErrorToast(getActivity());
                        }
                    }

                    @Override
                    public void onTaskFailed(Exception ex) {
                        Utils.showErrorToast(getActivity());
                    }
                }, path);
                // The task is built even without a path but runs only when one exists, so a null
                // intent or a failed copy uploads nothing.
                if (path != null) {
                    uploadMediaTask.execute(Commons.API_IMAGES_URL);
                }
            }
        }
    }
}
