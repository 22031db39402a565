/*
 * Mutable bean carrying the state of one download task: identity, URLs, file location, byte
 * counts, progress, speed and two error code and message pairs. Each field has a plain getter and
 * setter with no checks, so any value is stored as given, including a null string or a negative
 * size. Primitive fields start at zero, so an unset status reads as 0, which is outside the listed
 * codes 1 to 5. toString renders every field on one line for logging.
 */
package com.bytedance.ttgame.module.download.api;

/** Status: 1 running, 2 success, 3 failed, 4 paused, 5 deleted. */
public class DownloadStatusInfo {
    private String taskId;
    private int status;
    private String url;
    /**
     * Stored separately from url, so the two can differ; nothing in this class keeps them in step.
     */
    private String currentUrl;
    private String filePath;
    private String fileName;
    /**
     * The main and extra error pairs are independent fields; this class never derives one from the
     * other, and codes stay 0 until set.
     */
    private int errorCode;
    private String errorMsg;
    private int extraErrorCode;
    private String extraErrorMsg;
    private long downloadedSize;
    private long totalSize;
    private float progress;
    private long downloadSpeed;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getExtraErrorCode() {
        return extraErrorCode;
    }

    public void setExtraErrorCode(int extraErrorCode) {
        this.extraErrorCode = extraErrorCode;
    }

    public String getExtraErrorMsg() {
        return extraErrorMsg;
    }

    public void setExtraErrorMsg(String extraErrorMsg) {
        this.extraErrorMsg = extraErrorMsg;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(long downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    @Override
    public String toString() {
        // Joins filePath and fileName with a slash and shows sizes as downloaded/total, so 512 of
        // 2048 bytes prints as 512/2048. A null string prints as null, and each error message
        // follows its code after a space.
        return "DownloadStatusInfo(taskId=" + taskId + ", status=" + status + ", url=" + url + ", file=" + filePath + "/" + fileName
                + ", " + downloadedSize + "/" + totalSize + ", progress=" + progress + ", speed=" + downloadSpeed
                + ", error=" + errorCode + " " + errorMsg + ", extra=" + extraErrorCode + " " + extraErrorMsg + ")";
    }
}
