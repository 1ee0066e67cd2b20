package ru.garbeto.task.http;

import android.content.Context;

import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

import ru.garbeto.task.base.HttpBaseTask;
import ru.garbeto.task.listener.TaskListener;

/**
 * Uploads an image file as a multipart POST (part "file") to the URL the task is executed with;
 * the result is the server's answer as it came, e.g. {"media_url": "..."}.
 */
public class UploadMediaTask extends HttpBaseTask<String> {

    /**
     * Read only when the request is built, so it may be null until the task is executed.
     */
    private String filePath;

    public UploadMediaTask(Context context, TaskListener<String> listener, String filePath) {
        super(context, listener);
        this.filePath = filePath;
    }

    @Override
    protected HttpUriRequest getRequest(String url) {
        HttpPost post = new HttpPost(url);
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("file", new FileBody(new File(filePath), "image/jpeg"));
        post.setEntity(entity);
        return post;
    }

    @Override
    protected String transformAsyncResult(String response) {
        return response;
    }
}
