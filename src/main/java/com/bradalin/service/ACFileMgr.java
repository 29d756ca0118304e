/*
 * The two downloadFile overloads differ only in the result, bytes in memory or written to the
 * given File; both take a crc and a progress callback.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.ProgressCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.io.File;

/**
 * File upload and download.
 */
public interface ACFileMgr {
    void getDownloadUrl(ACFileInfo file, long expireTime, PayloadCallback<String> callback);

    void downloadFile(String url, int crc, ProgressCallback progressCallback, PayloadCallback<byte[]> callback);

    void downloadFile(File file, String url, int crc, ProgressCallback progressCallback, VoidCallback callback);

    /**
     * Cancels by URL, while uploads are cancelled by their ACFileInfo.
     */
    void cancelDownload(String url);

    void uploadFile(ACFileInfo file, ProgressCallback progressCallback, VoidCallback callback);

    void cancelUpload(ACFileInfo file);
}
