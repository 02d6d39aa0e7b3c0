/*
 * Runs subclass work in the background only after a GoogleApiClient has connected. doInBackground
 * blocks on a latch released by either the connect or the failure callback, checks isConnected to
 * tell them apart, calls runWithClient and always disconnects afterwards. When the connection
 * fails or the wait is interrupted, the task result is null.
 */
package com.dallavan.callrecorder.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.c;

import java.util.concurrent.CountDownLatch;

public abstract class GoogleApiTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private GoogleApiClient client;

    public GoogleApiTask(Context context) {
        // Each task builds its own client with one API and two scopes; it is not connected until
        // doInBackground runs.
        client = new GoogleApiClient.Builder(context).addApi(c.d).addScope(c.b).addScope(c.c).build();
    }

    /**
     * Final so that subclasses put their work in runWithClient and cannot skip the connect and
     * disconnect steps.
     */
    @Override protected final Result doInBackground(Params... params) {
        Logger.log("TAG", "in background");
        final CountDownLatch latch = new CountDownLatch(1);
        client.registerConnectionCallbacks(
                new GoogleApiClient.ConnectionCallbacks() {
                    @Override public void onConnected(Bundle connectionHint) {
                        latch.countDown();
                    }

                    // A suspension does not release the latch; only connecting or failing to
                    // connect does.
                    @Override public void onConnectionSuspended(int cause) {

                    }
                }
        );
        client.registerConnectionFailedListener(
                new GoogleApiClient.OnConnectionFailedListener() {
                    @Override public void onConnectionFailed(ConnectionResult result) {
                        latch.countDown();
                    }
                }
        );
        client.connect();
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Interrupted while waiting for the connection, we give up for now
            return null;
        }
        // The failure listener also releases the latch, so this check is what separates a real
        // connection from a failed one.
        if (!client.isConnected()) {
            // Failed connection, we give up for now
            return null;
        }
        try {
            return runWithClient(params);
        } finally {
            client.disconnect();
        }
    }

    /**
     * The client is connected only while runWithClient is running; it is disconnected as soon as
     * that returns.
     */
    protected GoogleApiClient getClient() {
        return client;
    }

    protected abstract Result runWithClient(Params... params);
}
