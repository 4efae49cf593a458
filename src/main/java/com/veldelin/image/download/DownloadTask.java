package com.veldelin.image.download;

public class DownloadTask {

    /** Bytes downloaded when the progress percentage last changed. */
    int progressBytes;
    String url;
    String localPath;
    String message;
    String tag;

    int id;
    int fileSize;
    int downloadedBytes;
    int progress;
    int state;
    int tryCount = 0;

    /**
     * New tasks start in state 1 with no progress, no bytes read and progressBytes cleared.
     */
    DownloadTask(int id, String url, String localPath, String tag, int fileSize) {
        this.id = id;
        this.url = url;
        this.state = 1;
        progress = 0;
        this.localPath = localPath;
        this.tag = tag;
        progressBytes = 0;
        downloadedBytes = 0;
        this.fileSize = fileSize;
    }

    /**
     * Returns true whenever the state is set to 1, even if it already was 1. The message is
     * cleared in every case.
     */
    protected boolean resetState() {

        boolean reset = false;

        // states 2 and 3 are left as they are, every other state goes back to 1
        switch (this.state) {
            case 2:
            case 3:
                break;

            case 4:
            case 6:
            case 11:
                reset = true;
                this.state = 1;
                break;

            default:
                reset = true;
                this.state = 1;
        }
        message = "";

        return reset;
    }

    /**
     * Two tasks match when url and localPath agree ignoring case. Id, tag and state play no part.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof DownloadTask)) {
            return false;
        }
        DownloadTask task = (DownloadTask) o;

        return url.equalsIgnoreCase(task.url) && task.localPath.equalsIgnoreCase(localPath);
    }

    @Override
    public String toString() {
        return String.format("DownloadTask:id=%d;url=%s;localpath=%s;filesize=%d;msg=%s;try time=%s",
                id, url, localPath, fileSize, message, tryCount);
    }
}
