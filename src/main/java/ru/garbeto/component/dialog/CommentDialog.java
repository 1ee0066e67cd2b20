/*
 * Presents a full-screen text editor in a dialog fragment for writing a comment, an inbox message
 * or a new post, with buttons that wrap the selection in markup tags and a picker that adds images
 * by URL, from a gallery or from the camera. Callers choose the mode through the "inbox", "post"
 * and "no_title" arguments and pass a Handler through setHandler, since tapping submit sends a
 * CommentMessage to it and dismisses. Picked or captured images come back through
 * onActivityResult, are uploaded with UploadMediaTask, and the returned URL flows into
 * insertImageTag. The caret position saved before leaving for another app and the last uploaded
 * URL are the state these steps share.
 */
package ru.garbeto.component.dialog;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garbeto.R;
import ru.garbeto.model.Blog;
import ru.garbeto.task.http.UploadMediaTask;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.Utils;

/**
 * Holds the editor view and the image-pick state for one dialog instance; the target fragment, if
 * one is set, receives the draft text when the dialog is cancelled.
 */
public class CommentDialog extends AppCompatDialogFragment {

    /**
     * Message body field; assigned in onCreateView and read by the tag buttons, insertImageTag,
     * submit and onCancel.
     */
    private EditText editText;
    /**
     * Receives the CommentMessage on submit; it has to be set through setHandler before the dialog
     * is shown.
     */
    private Handler handler;
    /**
     * Mode flags read from the arguments: inbox shows the recipients row, while post shows the
     * blog spinner and attaches images instead of inlining them.
     */
    private boolean isInboxDialog;
    private boolean isNewPost;
    private String title;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private static int RESULT_CAPTURE_IMAGE = 2;
    /**
     * URL of the most recently uploaded or URL-inserted image; a new post sends it as its media.
     */
    private String lastUploadedImageUrl;
    /**
     * Caret index saved when a gallery or camera pick starts, so the image tag lands there after
     * the upload; -1 means none is saved and the live caret is used.
     */
    private int lastCursorPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them every flag stays false and the dialog keeps its
        // title bar.
        if (getArguments() != null) {
            this.isInboxDialog = getArguments().getBoolean("inbox");
            this.isNewPost = getArguments().getBoolean("post");
            if (getArguments().getBoolean("no_title")) {
                setStyle(STYLE_NO_TITLE, 0);
            }
        }
    }

    /**
     * Builds the editor, shows the recipients row or the blog spinner according to the mode, and
     * wires each toolbar button. It then fills the text from saved state and from the "text"
     * argument in that order, so an argument text replaces restored text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.comment_dialog, container);

        LinearLayout recipientsLayout = (LinearLayout)view.findViewById(R.id.recipients_layout);
        final EditText recipients = (EditText) view.findViewById(R.id.recipients);
        recipientsLayout.setVisibility(isInboxDialog ? View.VISIBLE : View.GONE);

        LinearLayout blogsLayout = (LinearLayout)view.findViewById(R.id.blogs_layout);
        final AppCompatSpinner spinner = (AppCompatSpinner)view.findViewById(R.id.blogs);
        blogsLayout.setVisibility(isNewPost ? View.VISIBLE : View.GONE);
        if (isNewPost) {
            // The first entry is the main site, with prefix "garbeto.ru". On submit that
            // prefix is mapped to a null target, which posts without a domain_prefix.
            final List<Blog> blogs = new ArrayList<>(Arrays.asList(new Blog("Главная", "garbeto.ru", "garbeto.ru")));
            blogs.addAll(Utils.getMyBlogs());

            // Both the closed spinner and its drop-down show each blog's URL rather than its
            // toString; the closed view is inflated afresh on every call, while the drop-down
            // reuses convertView.
            ArrayAdapter<Blog> dataAdapter = new ArrayAdapter<Blog>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, blogs) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView cv = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                    cv.setText(blogs.get(position).getUrl());
                    return cv;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                    }
                    ((TextView)convertView).setText(blogs.get(position).getUrl());
                    return convertView;
                }
            };
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item
            );
            spinner.setAdapter(dataAdapter);
        }

        editText = (EditText) view.findViewById(R.id.text);
        Button boldButton = (Button) view.findViewById(R.id.bold);
        // Each style button gets its own wrapper with a fixed tag pair, all bound to the same
        // editText.
        boldButton.setOnClickListener(new TagWrapperListener("<b>", "</b>", editText));
        Button italicButton = (Button) view.findViewById(R.id.italic);
        italicButton.setOnClickListener(new TagWrapperListener("<i>", "</i>", editText));
        Button underlineButton = (Button) view.findViewById(R.id.underline);
        underlineButton.setOnClickListener(new TagWrapperListener("<u>", "</u>", editText));
        Button ironyButton = (Button) view.findViewById(R.id.irony);
        ironyButton.setOnClickListener(new TagWrapperListener("<irony>", "</irony>", editText));

        final ImageButton link = (ImageButton) view.findViewById(R.id.link);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL dialog replies through this handler; the entered text becomes an anchor
                // wrapped around the current selection, and since only a null reply is skipped, an
                // empty entry still yields a tag with an empty href.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.obj != null) {
                            String url = msg.obj.toString();
                            TagWrapperListener listener = new TagWrapperListener("<a href=\"" + url + "\">", "</a>", editText);
                            listener.onClick(link);
                        }
                    }
                };
                showImageUrlInsertDialog(getActivity(), handler);
            }
        });

        ImageButton photo = (ImageButton) view.findViewById(R.id.photo);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click after the fragment is detached would find getActivity returning null, so
                // it is ignored.
                if (!isAdded()) {
                    return;
                }
                // Replies from the URL option arrive here and go to insertImageTag; gallery and
                // camera picks bypass this handler and reach insertImageTag through
                // onActivityResult instead.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.obj != null) {
                            String url = msg.obj.toString();
                            insertImageTag(url);
                        }
                    }
                };
                showImageInsertDialog(getActivity(), handler);
            }
        });

        // Forces the soft keyboard open as soon as the view is built.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        Button submit = (Button) view.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In comment and inbox mode the recipients field text is passed even when the row
                // is hidden; in post mode the recipients slot carries the blog prefix and any
                // uploaded image URL is attached.
                Message msg = new Message();
                if (!isNewPost) {
                    msg.obj = new CommentMessage(editText.getText().toString(), recipients.getText().toString());
                } else {
                    String selectedBlog = ((Blog)spinner.getSelectedItem()).getPrefix();
                    // The "." in the regex matches any character, so the pattern strips the domain
                    // suffix. For example, "cats.garbeto.ru" becomes "cats". The prefix is
                    // carried in the recipients field.
                    CommentMessage commentMessage = new CommentMessage(editText.getText().toString(), "garbeto.ru".equals(selectedBlog) ? null : selectedBlog.replaceAll(".garbeto.ru", ""));
                    if (lastUploadedImageUrl != null) {
                        commentMessage.imageUrl = lastUploadedImageUrl;
                    }
                    msg.obj = commentMessage;
                }
                // The message is queued on the handler's looper, not handled inline, and the
                // keyboard is hidden before the dialog goes away.
                handler.sendMessage(msg);
                Utils.hideKeyboard2(getActivity(), editText);
                dismiss();
            }
        });

        Button cancel = (Button) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel button reports an empty draft to the target fragment, while onCancel,
                // on back press or a touch outside, reports the current text; dismiss does not
                // trigger onCancel, so the two paths stay apart.
                Intent data = getActivity().getIntent();
                data.putExtra("commentText", "");
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), 1, data);
                }
                Utils.hideKeyboard2(getActivity(), editText);
                dismiss();
            }
        });

        // Saved state is applied first, then possibly replaced by the text argument below.
        if (savedInstanceState != null) {
            String text = savedInstanceState.getString("commentText");
            if (text != null) {
                editText.setText(text);
                editText.setSelection(text.length());
            }
        }
        if (getArguments() != null && getArguments().getString("text") != null) {
            try {
                String text = getArguments().getString("text");
                editText.setText(text);
                // Places the caret at the end of the loaded text.
                editText.setSelection(text.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The title is read only here, so setTitle takes effect only when it is called before the
        // view is created.
        if (title != null) {
            getDialog().setTitle(title);
        }

        // Resize mode shrinks the window to make room for the keyboard instead of letting the
        // keyboard cover its lower part.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stretches the dialog window to fill the screen on each resume.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Puts the unsent text on the host activity's own intent and hands it to the target
        // fragment with result code 1, so the draft can be kept.
        Intent data = getActivity().getIntent();
        data.putExtra("commentText", editText.getText().toString());
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), 1, data);
        }
    }

    /**
     * Splices an img tag in at the saved caret, or at the live caret when none is saved. For
     * example, text "hello" with pos 2 and URL u becomes "he<img src='u'/>llo", and the caret
     * moves to 2 plus the tag length. In post mode the text is left unchanged and the URL is only
     * remembered for submit, so lastCursorPosition is not cleared there.
     */
    private void insertImageTag(String imageUrl) {
        int pos = editText.getSelectionStart();
        if (lastCursorPosition != -1) {
            pos = lastCursorPosition;
            editText.setSelection(pos);
        }
        String text = editText.getText().toString();
        String start = text.substring(0, pos);
        String end = text.substring(pos, text.length());
        String imgTag = "<img src='" + imageUrl + "'/>";
        // Remembered in both modes; submit reads it only for new posts.
        lastUploadedImageUrl = imageUrl;
        if (!isNewPost) {
            editText.setText(start + imgTag + end);
            editText.setSelection(pos + imgTag.length());
            lastCursorPosition = -1;
        } else {
            Utils.showToast(getActivity(), "Картинка прикреплена");
        }
        Utils.showKeyboard(getActivity());
    }

    /**
     * Absolute path of the newest file from createImageFile; onActivityResult reads it for a
     * camera result.
     */
    String mCurrentPhotoPath ;

    /**
     * Creates an empty .jpg file in the app's external pictures directory, named from "JPEG_", the
     * current time as yyyyMMdd_HHmmss and a random part chosen by createTempFile, and records its
     * path. It throws IOException when the file cannot be created, which callers take as a cue to
     * request storage permission.
     */
    public File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Offers the choices from R.array.insert_image_from by index: 0 asks for a URL, 1 opens a
     * chooser of image pickers, and any other index launches the camera. The gallery and camera
     * paths save the caret first, and they return without launching anything if a file cannot be
     * created.
     */
    private void showImageInsertDialog(final Context context, final Handler handler) {
        String[] options = context.getResources().getStringArray(R.array.insert_image_from);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    // An image by URL goes at the live caret, not at one saved for an earlier pick.
                    lastCursorPosition = -1;
                    showImageUrlInsertDialog(context, handler);
                } else if (i == 1) {
                    final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    // Saved before the picker opens so that insertImageTag can put the tag back at
                    // this caret after the upload.
                    lastCursorPosition = editText.getSelectionStart();
                    File file;
                    try {
                        file = createImageFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (shouldAskPermission()) {
                            String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                            getActivity().requestPermissions(perms, 200);
                        }
                        return;
                    }
                    // The chooser lists the GET_CONTENT handlers plus the MediaStore pick activity
                    // as an extra initial choice.
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pickPhoto.setType("image/*");

                    Intent chooser = Intent.createChooser(intent, "Select Image");
                    Intent[] intentArray =  {pickPhoto};
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    chooser.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    startActivityForResult(chooser, RESULT_LOAD_IMAGE);
                    Utils.hideKeyboard2(getActivity(), editText);

                } else {
                    lastCursorPosition = editText.getSelectionStart();
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Cleared first, so that if creating the new file fails, no stale path from an
                    // earlier pick is left to be read.
                    mCurrentPhotoPath = null;
                    File photoFile;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (shouldAskPermission()) {
                            String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                            getActivity().requestPermissions(perms, 200);
                        }
                        return;
                    }
                    if (photoFile != null) {
                        // From Android N a plain file URI handed to another app raises
                        // FileUriExposedException, so the file is shared through the FileProvider
                        // with this authority; older versions take the file URI directly.
                        Uri photoURI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? FileProvider.getUriForFile(getContext(),
                                "ru.garbeto.fileProvider", photoFile) : Uri.fromFile(photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        // The camera writes straight into photoFile, whose path mCurrentPhotoPath
                        // already holds for onActivityResult.
                        startActivityForResult(takePictureIntent, RESULT_CAPTURE_IMAGE);
                    }
                }
            }
        });
        builder.create().show();
    }

    /**
     * Asks for a line of text and sends it, trimmed, as msg.obj to the given handler; Cancel
     * closes the dialog without sending anything.
     */
    private void showImageUrlInsertDialog(Context context, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setMinHeight(150);
        builder.setTitle(R.string.insert_url);
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String text = input.getText().toString().trim();
                Message msg = new Message();
                msg.obj = text;
                handler.sendMessage(msg);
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
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and non-OK results, such as a cancelled pick, are ignored.
        if ((requestCode == RESULT_LOAD_IMAGE || requestCode == RESULT_CAPTURE_IMAGE) && resultCode == Activity.RESULT_OK) {
            String fullPath = null;
            if (requestCode == RESULT_CAPTURE_IMAGE) {
                // The camera saved into the file created before launch, so that path is used as
                // is.
                if (mCurrentPhotoPath != null) {
                    fullPath = mCurrentPhotoPath;
                }
            } else if (requestCode == RESULT_LOAD_IMAGE && data != null) {
                File file;
                try {
                    // A picked image arrives as a content URI, so it is copied into a fresh local
                    // file to give the upload a file path.
                    file = createImageFile();
                } catch (IOException e) {
                    if (shouldAskPermission()) {
                        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                        getActivity().requestPermissions(perms, 200);
                    }
                    return;
                }
                Uri selectedImage = data.getData();
                // If the copy fails, fullPath stays null, the upload below is skipped and the user
                // is told.
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = getActivity().getContentResolver().openInputStream(selectedImage);
                    out = new FileOutputStream(file);
                    IOUtils.copy(in, out);
                    fullPath = file.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                    Utils.showErrorToast(getActivity());
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
            }
            // The task is built for every accepted result but runs only when a path was obtained;
            // on success the reply's media_url is inserted through insertImageTag, and a reply
            // without it shows the error toast.
            UploadMediaTask task = new UploadMediaTask(getActivity(), new TaskListener<String>() {
                @Override
                public void onTaskComplete(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String imageUrl = jsonObject.getString("media_url");
                        insertImageTag(imageUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showErrorToast(getActivity());
                    }
                }

                @Override
                public void onTaskFailed(Exception e) {
                    Utils.showErrorToast(getActivity());
                }
            }, fullPath);
            if (fullPath != null) {
                task.execute(Commons.API_IMAGES_URL);
            }
        }
    }

    /**
     * True from API 23, the first level with runtime permissions; callers then request
     * WRITE_EXTERNAL_STORAGE from the activity with code 200, so the grant result goes to the
     * activity rather than to this fragment.
     */
    private boolean shouldAskPermission() {
        boolean needCheck = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
        Log.d("Garbeto", "shouldAskPermission = " + needCheck);
        return needCheck;
    }

    /**
     * Read only in onCreateView, so it must be called before the dialog is shown.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setHandler(final Handler handler) {
        this.handler = handler;
    }

    /**
     * Payload sent to the handler on submit. recipients holds the recipients field text, or in
     * post mode the blog prefix, which is null for the main site; imageUrl is set only for new
     * posts with an uploaded image.
     */
    public static class CommentMessage {

        public CommentMessage(String message, String recipients) {
            this.message = message;
            this.recipients = recipients;
        }

        public String message;
        public String recipients;
        public String imageUrl;

    }

    /**
     * Inserts or wraps a tag pair around the EditText selection on click; the link button also
     * reuses it directly with a computed anchor tag.
     */
    public class TagWrapperListener implements View.OnClickListener {

        private String startTag;
        private String endTag;
        private EditText textArea;

        public TagWrapperListener(String startTag, String endTag, EditText textArea) {
            this.startTag = startTag;
            this.endTag = endTag;
            this.textArea = textArea;
        }

        /**
         * With no selection the empty pair is inserted and the caret goes between the tags, so
         * "ab" with caret 1 and <b></b> gives "a<b></b>b" with caret 4. With a selection, "ab"
         * with "a" selected gives "<b>a</b>b".
         */
        public void onClick(View view) {
            // A selection made backward has its start after its end, so the two are ordered.
            int start = Math.min(textArea.getSelectionStart(), textArea.getSelectionEnd());
            int end = Math.max(textArea.getSelectionStart(), textArea.getSelectionEnd());
            String text = textArea.getText().toString();
            String selected = text.substring(start, end);
            if (selected.equals("")) {
                String begin = text.substring(0, start);
                String finish = text.substring(start, text.length());
                textArea.setText(begin + startTag + endTag + finish);
                textArea.setSelection(start + startTag.length());
            } else {
                String begin = text.substring(0, start);
                String finish = text.substring(end, text.length());
                textArea.setText(begin + startTag + selected + endTag + finish);
            }
        }
    }

}
