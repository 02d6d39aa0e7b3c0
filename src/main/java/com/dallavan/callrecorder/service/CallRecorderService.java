package com.dallavan.callrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CallRecorderService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
