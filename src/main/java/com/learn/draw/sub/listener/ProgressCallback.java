package com.learn.draw.sub.listener;

public interface ProgressCallback {

    void onProgress(int progress);

    void onDone();
}
