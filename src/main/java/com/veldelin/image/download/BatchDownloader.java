/*
 * Tracks a batch of picture downloads on the shared download manager and reports running counts of
 * successes and failures to one BatchListener. start registers an internal DownloadListener,
 * counts already cached pictures as successes at once and queues the rest. Every event for a known
 * id then goes through onTaskDone, which drops the listener once every picture has been counted.
 */
package com.veldelin.image.download;

import com.veldelin.image.ImageDataManager;
import com.veldelin.image.download.DownloadManager.DownloadListener;
import com.veldelin.image.model.Picture;
import com.veldelin.web.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BatchDownloader {
    public interface BatchListener {
        /**
         * Called once per counted task with the totals so far; on the last call finish plus failed
         * reaches total.
         */
        public void onTaskFinish(int finish, int failed, int total, int id, boolean ok);
    }

    private BatchListener listener;
    private ArrayList<Integer> taskIds;
    private volatile int finishedCount = 0;
    private volatile int failedCount = 0;
    private int taskCount;
    /**
     * A 100 percent progress update is the only event counted as a success; cancel reports and
     * failure reports both count as failures.
     */
    private DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onTaskAdded(int id, String url) {
        }

        @Override
        public void onTaskUpdate(int id, String url, int percent, int downloadedBytes) {
            if (percent >= 100) {
                onTaskDone(id, true);
            }
        }

        @Override
        public void onTaskFinished(int id, String url, int status, String msg) {
            onTaskDone(id, false);
        }

        @Override
        public void onTaskFailed(int id, String url, int status, String msg) {
            onTaskDone(id, false);
        }

        @Override
        public void onTaskProgress(int id, String url, int contentLength) {
        }
    };

    /**
     * Synchronized so counts coming from manager callbacks and from the cached path in start stay
     * consistent; events for ids outside this batch are ignored. With total 3, two successes and
     * one failure give 2 + 1 >= 3, so the listener is removed.
     */
    private synchronized void onTaskDone(int id, boolean ok) {
        if (taskIds.contains(id)) {
            if (ok) {
                ++finishedCount;
            } else {
                ++failedCount;
            }

            if (listener != null) {
                listener.onTaskFinish(finishedCount, failedCount, taskCount, id, ok);
            }
            if (finishedCount + failedCount >= taskCount) {
                ImageDataManager.downloadManager.removeListener(downloadListener);
            }
        }
    }

    public void start(List<Picture> pics, BatchListener listener) {
        // A null or empty list does nothing and keeps the previous listener.
        if (pics == null || pics.isEmpty()) {
            return;
        }
        this.listener = listener;
        taskCount = pics.size();
        finishedCount = 0;
        failedCount = 0;
        taskIds = new ArrayList<Integer>(taskCount);
        ImageDataManager.downloadManager.addListener(downloadListener);
        for (Picture pic : pics) {
            int id = pic.id;
            taskIds.add(id);
            if (pic.isCached()) {
                onTaskDone(id, true);
            } else {
                ImageDataManager.downloadManager.addDownload(id, pic.imageUrl, ImageLoader.getFileName(pic.imageUrl),
                        ImageLoader.getFileName(pic.imageUrl), 0);
            }
        }
    }
}
