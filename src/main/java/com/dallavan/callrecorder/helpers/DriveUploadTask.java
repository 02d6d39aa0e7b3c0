/*
 * Uploads a list of local files one after another on the task's background thread, using the
 * connected client that GoogleApiTask provides. Each step awaits its pending result and checks the
 * status; the first failure, or any missing file, stops the loop and returns null. The result from
 * the last uploaded file becomes the task result, and onPostExecute hands it to handleResult,
 * which reports success as non-null to the optional listener.
 */
package com.dallavan.callrecorder.helpers;

import android.content.Context;

import com.google.android.gms.drive.o;
import com.google.android.gms.drive.q;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveUploadTask extends GoogleApiTask<Void, Long, o> {

    /**
     * Copy buffer of 5 * 1024 = 5120 bytes.
     */
    public static final int BUFFER_SIZE = 5 * 1024;
    /**
     * When null at upload time it is filled from a call on the client and then reused for all
     * later files in the list.
     */
    private com.google.android.gms.drive.h driveFile = null;
    private String[] filePaths;
    private UploadListener listener;

    public DriveUploadTask(Context context, com.google.android.gms.drive.h driveFile, String[] filePaths) {
        super(context);
        this.listener = null;
        this.driveFile = driveFile;
        this.filePaths = filePaths;
    }

    protected o uploadFiles(Void... params){

        // Stays null when filePaths is empty, so an empty list ends as a failed upload.
        com.google.android.gms.drive.j.a result = null;

        for (String filePath : filePaths){


            com.google.android.gms.drive.d.a driveContentsResult = com.google.android.gms.drive.c.f.a(getClient()).await();
            if (!driveContentsResult.getStatus().isSuccess()) {
                return null;
            }

            com.google.android.gms.drive.f driveContents = driveContentsResult.a();

            File file = new File(filePath);
            if(file.exists()){

                // try-with-resources closes both streams once the bytes are copied, before the
                // metadata and upload steps below run.
                try (FileInputStream in = new FileInputStream(file); OutputStream out = driveContents.e()) {

                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }

                }catch (IOException e){
                    e.printStackTrace();
                    return null;
                }


                String filename = file.getName();
                // The text after the last dot becomes the MIME subtype: "call.mp3" gives
                // "audio/mp3"; a name with no dot gives index -1 + 1 = 0, so the whole name is
                // used.
                String format = filename.substring(filename.lastIndexOf(".")+1);
                q metadataChangeSet = new q.a()
                        .d(filename)
                        .c("audio/"+format)
                        .b();

                if(driveFile == null) {
                    driveFile = com.google.android.gms.drive.c.f.b(getClient());
                }

                com.google.android.gms.drive.h.a driveFileResult = driveFile.a(getClient(), metadataChangeSet, driveContents).await();
                if (!driveFileResult.getStatus().isSuccess()) {
                    return null;
                }

                result = driveFileResult.a().b(getClient()).await();
                if (!result.getStatus().isSuccess()) {
                    return null;
                }

            } else{
                // A missing local file aborts the whole batch, including any files listed after
                // it.
                return null;
            }
        }

        if(result == null){
            return null;
        }

        return result.a();
    }

    protected void handleResult(o res) {
        // Runs the base AsyncTask post-execute step before reporting to the listener.
        super.onPostExecute(res);
        if (res == null) {
            if (null != listener) {
                listener.onUploadFinished(false);
            }
        } else {
            if (null != listener) {
                listener.onUploadFinished(true);
            }
        }
    }

    /**
     * Returns this so the listener can be set in the same expression that creates the task.
     */
    public DriveUploadTask setListener(UploadListener listener) {
        this.listener = listener;
        return this;
    }

    public interface UploadListener {
        void onUploadFinished(boolean uploaded);
    }

    @Override
    protected o runWithClient(Void... params) {
        return uploadFiles(params);
    }

    @Override
    protected void onPostExecute(o metadata) {
        handleResult(metadata);
    }
}
