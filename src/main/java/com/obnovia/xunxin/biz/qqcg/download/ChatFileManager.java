/*
 * Runs chat media transfers: downloads (direction 0) and uploads (direction 1), each tracked as an
 * UploadTask under its session uuid. downloadFile starts a PrepareTask, which finds the task in
 * uploadTasks or loads it from ImDatabase, registers it and calls dispatchTask. dispatchTask
 * starts a transfer through TransferManager with a FileDownloadCallback or PathDownloadCallback.
 * Those callbacks post 2001 or 2002 to the handler, which writes the outcome to the database and
 * drops the task from uploadTasks and from TransferManager. A video upload without a thumbnail
 * first goes through generateThumbnail, whose 2005 message attaches the thumbnail and dispatches
 * the task again.
 */
package com.obnovia.xunxin.biz.qqcg.download;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import app.net.result.TransferManager;
import app.util.MediaUtils;

import com.obnovia.srv.im.dao.ImDatabase;
import com.obnovia.srv.im.media.MediaUpload;
import com.obnovia.srv.im.upload.UploadListener;
import com.obnovia.srv.im.upload.UploadTask;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import app.util.ImageCompressor;

/**
 * Task statuses used here: 100 waiting, 101 running, 102 done, 103 failed.
 */
public class ChatFileManager extends TransferManager {
    /**
     * Set by the constructor and used for database init, media scans, toasts and the cache
     * directory that holds generated thumbnails.
     */
    private Context context = null;
    /**
     * In-flight tasks keyed by session uuid. PrepareTask's background thread puts entries while
     * the handler reads and removes them, hence the concurrent map. Every handler message finds
     * its task through this map, so a message for a uuid that is not here does nothing.
     */
    private ConcurrentMap<String, UploadTask> uploadTasks = new ConcurrentHashMap<String, UploadTask>();

    /**
     * Passed to loadTask for tasks not yet in the map. For type 8 downloads it selects the voice
     * URL when it is voice.
     */
    private MediaUpload.MediaType mediaType;

    /**
     * ImDatabase is initialised here, before any task can be loaded or saved.
     */
    public ChatFileManager(Context context) {
        super(MediaUpload.uploadUrl, "qqcg");
        ImDatabase.init(context);
        this.context = context;

        // Handler() with no Looper argument binds to the thread that runs this constructor. The
        // first getInstance call must therefore come from a thread with a Looper, and all task
        // bookkeeping and toasts below run on that thread.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);


                switch (msg.what) {
                    // transfer finished
                    case 2001: {


                        String uuid = msg.getData().getString("uuid");

                        UploadTask task = getTask(uuid);
                        if (task != null) {


                            // Downloads are handed to the media scanner before success is checked,
                            // so this also happens for a failed download.
                            if (task.getDirection() == 0) {
                                MediaUtils.scanMediaFile(ChatFileManager.this.context, task.getLocalPath());
                            }

                            if (task.getSendState() == 102) {


                                // saveStatus with all set reads the task back from uploadTasks, so
                                // it must run before the remove. After the remove it would return
                                // false and write nothing.
                                saveStatus(uuid, 102, true);

                                uploadTasks.remove(uuid);
                                // removeTask gets the remote URL for downloads and the local path
                                // for uploads.
                                if (task.getDirection() == 0) {
                                    removeTask(task.getRemoteUrl());
                                } else {
                                    removeTask(task.getLocalPath());
                                }

                                task.notifyStart();
                            } else {

                                // A 2001 whose task is not in state 102 counts as failed. The file
                                // name, if any, is shown as a toast and the task is stored as 103.
                                if (!TextUtils.isEmpty(task.getFileName())) {
                                    Toast.makeText(ChatFileManager.this.context, task.getFileName(), Toast.LENGTH_SHORT).show();
                                }
                                task.setSendState(103);
                                saveStatus(uuid, 103, true);

                                uploadTasks.remove(uuid);
                                if (task.getDirection() == 0) {
                                    removeTask(task.getRemoteUrl());
                                } else {
                                    removeTask(task.getLocalPath());
                                }
                            }
                        }
                    }
                    break;

                    // transfer failed
                    case 2002: {

                        String uuid = msg.getData().getString("uuid");
                        UploadTask task = getTask(uuid);
                        if (task != null) {
                            // The status is set first because saveStatus with all set writes
                            // task.getSendState(), not the 103 passed in.
                            task.setSendState(103);
                            saveStatus(uuid, 103, true);
                            uploadTasks.remove(uuid);

                            if (task.getDirection() == 0) {
                                removeTask(task.getRemoteUrl());
                            } else {
                                removeTask(task.getLocalPath());
                            }

                        }

                    }
                    break;


                    // result of the thumbnail generation
                    case 2005:
                        Bundle data = msg.getData();
                        if (data != null) {
                            boolean success = data.getBoolean("compress_success");
                            String uuid = data.getString("compress_uuid");
                            String srcPath = data.getString("compress_srcpath");
                            String outPath = data.getString("compress_outpath");

                            if (success) {
                                // The compressed thumbnail path becomes the task's thumbUrl, so
                                // the second dispatchTask passes the empty-thumbUrl check and
                                // uploads the video.
                                attachCompressedPath(uuid, srcPath, outPath);
                                dispatchTaskById(uuid);
                            } else {
                                // Without a thumbnail the video is uploaded as it is, so no
                                // further thumbnail is tried.
                                UploadTask task = getTask(uuid);
                                if (task != null) {
                                    upload(uuid, task.getLocalPath(), "", new PathDownloadCallback(task, handler));
                                    task.setSendState(101);
                                }
                            }
                        }

                        break;

                    // external storage not ready
                    case 1001:
                        Toast.makeText(ChatFileManager.this.context, "外部存储卡没有准备好，无法下载", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Only a task still in uploadTasks gets the compressed path; one already removed is ignored.
     */
    private void attachCompressedPath(String uuid, String srcPath, String outPath) {

        if (TextUtils.isEmpty(uuid)) {
            return;
        }

        if (uploadTasks == null) {
            return;
        }
        if (uploadTasks.containsKey(uuid)) {
            UploadTask task = uploadTasks.get(uuid);
            if (task == null) {
                return;
            }

            task.setThumbUrl(outPath);
        }
    }

    /**
     * Returns false only for a null task. Every other path returns true, including types and
     * directions it ignores. State 101 is set only after a download or upload has actually been
     * started.
     */
    private boolean dispatchTask(UploadTask task) {
        if (task != null) {

            // If the task already done, report to UI
            if (task.getSendState() == 102) {
                // A task that is already done goes through the same 2001 path as a finished
                // transfer, so it is saved and removed without any network call.
                Message msg = handler.obtainMessage();
                msg.what = 2001;

                Bundle data = new Bundle();
                data.putString("uuid", task.getSessionId());

                msg.setData(data);
                handler.sendMessage(msg);

                return true;
            }

            // Downloads handle types 1, 2, 3 and 8; any other type returns without a transfer.
            if (task.getDirection() == 0) {

                switch (task.getType()) {
                    case 1:
                    case 2:
                    case 3:
                        download(task.getSessionId(), task.getRemoteUrl(), new FileDownloadCallback(task, handler));
                        break;
                    case 8:
                        FileDownloadCallback callback = new FileDownloadCallback(task, handler);

                        if (mediaType == MediaUpload.MediaType.voice) {
                            download(task.getSessionId(), task.getRemoteVoiceUrl(), callback);
                        } else {
                            download(task.getSessionId(), task.getRemoteUrl(), callback);
                        }

                        break;
                    default:
                        return true;
                }
            } else if (task.getDirection() == 1) {

                // dst stays empty unless image compression returns a path, and upload receives it
                // as it is.
                String dst = "";
                PathDownloadCallback callback;
                switch (task.getType()) {
                    case 1:
                    case 2:
                        callback = new PathDownloadCallback(task, handler);
                        try {
                            // If compression throws, dst stays empty and the image is still
                            // uploaded.
                            dst = ImageCompressor.compressToFileSize(task.getLocalPath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        // Without a thumbnail URL a thumbnail is generated first and the task is dispatched again afterwards
                        if (TextUtils.isEmpty(task.getThumbUrl())) {
                            generateThumbnail(task.getSessionId(), task.getLocalPath());
                            return true;
                        }
                        // A video that already has a remote URL is treated as uploaded and is not
                        // sent again.
                        if (!TextUtils.isEmpty(task.getRemoteUrl())) {
                            return true;
                        }
                        callback = new PathDownloadCallback(task, handler);
                        break;
                    default:
                        return true;
                }

                upload(task.getSessionId(), task.getLocalPath(), dst, callback);
            } else {
                return true;
            }

            task.setSendState(101);

        } else {
            return false;
        }
        return true;
    }

    /**
     * Runs on its own thread and always posts 2005, even when no frame could be read.
     * compress_success is true only when compressFile returned a non-empty path. Each call writes
     * its own cache file, named after the task uuid.
     */
    private void generateThumbnail(final String uuid, final String localPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // createVideoThumbnail returns null when no frame can be read. thumbFile then
                // stays null and the result is posted as failed.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Images.Thumbnails.MINI_KIND);
                File thumbFile = null;
                if (bitmap != null) {
                    File outFile = null;
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        String cacheDir = context.getCacheDir().getAbsolutePath();
                        outFile = new File(cacheDir, "thumbnail_" + uuid + ".jpg");

                        // A file left from an earlier call with the same uuid is replaced.
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        outFile.createNewFile();
                        try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        fos.write(stream.toByteArray());
                        fos.flush();
                        }
                        thumbFile = outFile;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        // For any other exception the possibly partly written file is still handed
                        // on to compression.
                        thumbFile = outFile;
                        e.printStackTrace();
                    }
                }

                String outPath;
                if (thumbFile != null) {
                    // The path returned by compressToFileSize is what becomes the task's thumbUrl;
                    // an empty result marks failure.
                    outPath = ImageCompressor.compressToFileSize(thumbFile.getAbsolutePath());
                } else {
                    outPath = "";
                }

                // sendMessage hands the result from this worker thread to the handler's thread,
                // where uploadTasks and the database are updated.
                Message msg = handler.obtainMessage();
                msg.what = 2005;
                Bundle data = new Bundle();
                data.putBoolean("compress_success", !TextUtils.isEmpty(outPath));
                data.putString("compress_uuid", uuid);
                data.putString("compress_srcpath", localPath);
                data.putString("compress_outpath", outPath);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }).start();
    }


    private static ChatFileManager instance;


    /**
     * Created lazily with the application context on the first call. Every caller then shares one
     * uploadTasks map and one handler.
     */
    public static ChatFileManager getInstance() {
        if (instance == null) {
            instance = new ChatFileManager(XunXinBizApplication.getInstance());
        }
        return instance;
    }

    /**
     * A null or empty uuid returns null without touching the map.
     */
    private UploadTask getTask(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        return uploadTasks.get(uuid);
    }

    private boolean dispatchTaskById(String uuid) {
        UploadTask task = getTask(uuid);
        return dispatchTask(task);
    }


    /**
     * With all set, the full row is written from the task in uploadTasks; otherwise only the given
     * status is written. Returns false for an empty uuid, or when all is set and the task is not
     * in uploadTasks.
     */
    private boolean saveStatus(String uuid, int status, boolean all) {
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }

        if (all) {
            UploadTask task = getTask(uuid);
            if (task != null) {

                ContentValues values = new ContentValues();


                values.put("status", task.getSendState());
                values.put("remote_url", task.getRemoteUrl());
                values.put("voice_url", task.getRemoteVoiceUrl());

                values.put("thumb_url", task.getThumbUrl());
                values.put("local_path", task.getLocalPath());
                values.put("file_size", task.getFileSize());
                // The fail_reason column is filled with the task's file name, the same text the
                // 2001 failure path shows as a toast.
                values.put("fail_reason", task.getFileName());

                return ImDatabase.getInstance().update(uuid, values);

            }
        } else {
            return ImDatabase.getInstance().updateStatus(uuid, status);
        }

        return false;
    }

    /**
     * Returns null for a null task; otherwise it sets the media type. For a download with a stored
     * local path, the state is 102 if the file at getDownloadPath(remoteUrl, null, false) exists,
     * otherwise 100 with the path from the true variant. This existence check uses the remote URL
     * even for voice, and for voice only the voice path is set. For an upload, a stored remote URL
     * means 102; without one, the state is left as loaded.
     */
    public UploadTask prepareTask(UploadTask task, MediaUpload.MediaType type) {
        if (task == null) {
            return null;
        }
        switch (task.getDirection()) {
            case 0:
                //如果已经保存过本地路径,先检查该文件是否存在
                if (!TextUtils.isEmpty(task.getLocalPath())) {

                    String outPath = getDownloadPath(task.getRemoteUrl(), null, false);
                    File file = new File(outPath);
                    if (file.exists()) {

                        if (type == MediaUpload.MediaType.voice) {
                            task.setLocalVoicePath(getDownloadPath(task.getRemoteVoiceUrl(), null, false));
                        } else {
                            task.setLocalPath(outPath);
                        }
                        task.setSendState(102);


                    } else {
                        //如果文件不存在,则置为待下载状态
                        String newPath = getDownloadPath(task.getRemoteUrl(), null, true);
                        if (type == MediaUpload.MediaType.voice) {
                            task.setLocalVoicePath(getDownloadPath(task.getRemoteVoiceUrl(), null, true));
                        } else {
                            task.setLocalPath(newPath);//初始状态
                        }

                        task.setSendState(100);
                    }

                } else {//没有localPATH

                    //置为待下载状态
                    if (type == MediaUpload.MediaType.voice) {
                        task.setLocalVoicePath(getDownloadPath(task.getRemoteVoiceUrl(), null, true));
                    } else {
                        task.setLocalPath(getDownloadPath(task.getRemoteUrl(), null, true));//初始状态
                    }
                    task.setSendState(100);
                }

                break;
            case 1:

                //如果已经保存过远程路径,则直接置为完成状态
                if (!TextUtils.isEmpty(task.getRemoteUrl())) {
                    task.setSendState(102);
                }
                break;
            default:
                break;
        }


        task.setMediaType(type);
        return task;
    }


    /**
     * Loads the task from the database and prepares it for the given media type.
     *
     * @return the task, or null if it is not in the database.
     */
    public UploadTask loadTask(String taskUuid, MediaUpload.MediaType type) {
        UploadTask task = ImDatabase.getInstance().findTask(taskUuid);
        prepareTask(task, type);
        return task;
    }


    /**
     * Returns at once. The lookup, database load and dispatch run in PrepareTask on an AsyncTask
     * background thread, and the listener may be null.
     */
    public void downloadFile(String uuid, UploadListener listener) {
        new PrepareTask().execute(uuid, listener);
    }


    /**
     * Returns false only when the uuid is neither in uploadTasks nor in the database. No override
     * here reads the result.
     */
    private class PrepareTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... arg) {

            // String.valueOf turns a null uuid into the text "null", which is then looked up like
            // any other id.
            String uuid = String.valueOf(arg[0]);


            UploadListener listener = null;


            if (arg[1] != null) {
                // A non-null second argument must be an UploadListener, or the cast throws.
                listener = (UploadListener) arg[1];
            }

            UploadTask task = getTask(uuid);


            boolean isTaskResumed = false;

            if (task == null) {
                task = loadTask(uuid, mediaType);
                if (task == null) {
                    return false;
                }
            } else {
                //Task is working, only attach listener
                isTaskResumed = true;
            }

            if (listener != null) {
                task.setListener(listener);
                task.setListenerSuppressed(false);
            }


            // A task already in uploadTasks only receives the new listener and is not dispatched a
            // second time.
            if (isTaskResumed) {
                return true;
            }

            // Registered before dispatch, because the messages dispatch may post look the task up
            // through uploadTasks.
            uploadTasks.put(uuid, task);

            if (!dispatchTask(task)) {
                uploadTasks.remove(uuid);
            } else {
                // Status 101 is written for every dispatched task, including one sent to thumbnail
                // generation first and one reported as already done.
                saveStatus(uuid, 101, false);
            }


            return true;
        }

    }
}
