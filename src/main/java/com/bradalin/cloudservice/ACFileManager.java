/*
 * Moves files between the app and cloud blob storage. Downloads fetch a URL with a shared
 * AsyncHttpClient, either into memory or into a file, and can check a CRC16 of the result;
 * getDownloadUrl asks the "zc-blobstore" service for that URL. Uploads first register the file
 * with zc-blobstore, whose reply names the store and gives a token. The data then goes through the
 * Qiniu UploadManager or as an HTTP PUT. Requests are tagged by URL or by bucket/filename so they
 * can be cancelled, and per-instance maps keep state under the same keys.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;
import android.os.Handler;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACMsg;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.Crc16Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ACFileManager implements ACFileMgr {
    /**
     * Holds upload cancel flags keyed by bucket/filename. The Qiniu cancellation signal polls
     * them, and uploadFile clears a flag left over from an earlier cancel.
     */
    Map<String, Boolean> uploadCancelledMap = new HashMap<>();
    /**
     * Holds the result of the last CRC check for each URL, so two downloads of the same URL at
     * once share one entry.
     */
    Map<String, Boolean> isCrcSuccess = new HashMap<>();
    /**
     * Bound to the Looper of the thread that creates this manager; Qiniu progress and completion
     * are posted to it.
     */
    Handler handler = new Handler();
    UploadManager uploadManager;
    /**
     * Created on the first download or PUT upload and then shared, so headers added for one
     * request stay for later ones.
     */
    AsyncHttpClient client;


    @Override
    public void getDownloadUrl(ACFileInfo file, long expireTime, final PayloadCallback<String> callback) {
        // Sent with an empty sub-domain; expireTime is passed to the service unchanged.
        ACMsg req = ACMsg.getACMsg("");
        req.setName("getDownloadUrl");
        req.put("bucket", file.getBucket());
        req.put("name", file.getFilename());
        req.put("expireTime", expireTime);
        new ACServiceClient("zc-blobstore", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                } else {
                    String url = resp.getString("downloadUrl");
                    callback.success(url);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void downloadFile(final String url, final int crc, final ProgressCallback progressCallback, final PayloadCallback<byte[]> callback) {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        // The flag is reset before each request so that a failed check from an earlier download of
        // this URL does not block this one.
        isCrcSuccess.put(url, true);
        client.get(AC.context, url, new AsyncHttpResponseHandler() {
            // The tag lets cancelDownload find this request by its URL.
            public Object getTag() {
                return url;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // A null body is checked as zero bytes.
                onCrcMessage(Crc16Util.GetCrc16(bytes, bytes == null ? 0 : bytes.length));
                // Success is reported only when the check passed or was skipped, so a bad CRC
                // yields only the error call.
                if (isCrcSuccess.get(url)){
                    callback.success(bytes);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progressCallback != null){
                    // The percentage is rounded to two decimals in a US format so the text always
                    // uses a dot, which the Double constructor needs. For example, 512 of 2048
                    // bytes gives 25.00.
                    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    progressCallback.progress(new Double(df.format(100F * bytesWritten / totalSize)));
                }
            }

            public void onCrcMessage(int actualCrc) {
                // A crc of zero or less turns the check off.
                if (crc > 0) {
                    if (crc != actualCrc) {
                        callback.error(new ACException(ACException.CHECK_CRC_FAILURE, "check crc failed"));
                        isCrcSuccess.put(url, false);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                callback.error(new ACException(statusCode, throwable));
            }
        });
    }

    @Override
    public void downloadFile(final File file, final String url, final int crc, final ProgressCallback progressCallback, final VoidCallback callback) {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        isCrcSuccess.put(url, true);
        client.get(AC.context, url, new RangeFileAsyncHttpResponseHandler(file) {
            public Object getTag() {
                return url;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                callback.error(new ACException(statusCode, throwable));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // After the handler has written the file, the whole file is read back into memory
                // to compute its CRC.
                try (FileInputStream in = new FileInputStream(file)) {
                    byte[] bytes = ACUtils.inToBytes(in);
                    onCrcMessage(Crc16Util.GetCrc16(bytes, bytes.length));
                } catch (IOException e) {
                    // An unreadable file is passed as CRC -1. That never matches a positive
                    // expected crc, so the download fails whenever a check was asked for.
                    onCrcMessage(-1);
                }
                if (isCrcSuccess.get(url)){
                    callback.success();
                }
            }

            public void onCrcMessage(int actualCrc) {
                if (crc > 0){
                    if (crc != actualCrc) {
                        callback.error(new ACException(ACException.CHECK_CRC_FAILURE, "check crc failed"));
                        isCrcSuccess.put(url,false);
                    }
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progressCallback != null) {
                    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    progressCallback.progress(new Double(df.format(100F * bytesWritten / totalSize)));
                }
            }
        });
    }

    @Override
    public void cancelDownload(String url) {
        // Cancels every request tagged with this URL, interrupting it if it is already running.
        client.cancelRequestsByTAG(url,true);
    }

    @Override
    public void uploadFile(final ACFileInfo file, final ProgressCallback progressCallback, final VoidCallback callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            // Fails before any network call when there is neither in-memory data nor a file.
            if (file.getData() == null && file.getFile() == null) {
                callback.error(new ACException(ACException.INVALID_PARAMETERS, "no input data"));
                return;
            }
            String key = getUploadKey(file);
            // A flag set by an earlier cancel of the same bucket/filename is cleared so that this
            // upload is not stopped at once.
            if (uploadCancelledMap.containsKey(key)) {
                uploadCancelledMap.put(key, false);
            }

            ACMsg req = ACMsg.getACMsg("");
            req.setName("uploadFileInfo");
            req.put("bucket", file.getBucket());
            req.put("name", file.getFilename());
            req.put("acl", file.getACL().toObject());
            // accessType is public or private according to the file's flag, and is sent alongside
            // the file's ACL.
            if (file.isPublic()) {
                req.put("accessType", "public");
            } else {
                req.put("accessType", "private");
            }
            new ACServiceClient("zc-blobstore", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        String storeType = resp.getString("storeType");
                        String token = resp.getString("uptoken");

                        // The returned token is used as an upload token for Qiniu but as the PUT
                        // URL for aws.
                        if (storeType.equals("qiniu")) {
                            uploadFileToQiniu(token, file, progressCallback, callback);
                        } else if (storeType.equals("aws")) {
                            uploadFileToAws(token, file, progressCallback, callback);
                        }
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void uploadFileToQiniu(String token, final ACFileInfo file, final ProgressCallback progressCallback, final VoidCallback callback) {
        // Created on the first Qiniu upload and then reused; once it exists, cancelUpload switches
        // to the flag map.
        uploadManager = uploadManager == null ? new UploadManager() : uploadManager;
        UploadOptions options = new UploadOptions(null, null, true, new UpProgressHandler() {
            // Qiniu reports percent as a fraction, so 0.4567 is shown as 45.67. The call is moved
            // to the handler's thread.
            @Override
            public void progress(final String key, final double percent) {

                if (progressCallback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                            progressCallback.progress(new Double(df.format(percent * 100)));
                        }
                    });
                }
            }
        }, new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                // Read each time the uploader polls, so setting the flag stops a running upload.
                String key = getUploadKey(file);
                return uploadCancelledMap.containsKey(key) && uploadCancelledMap.get(key);
            }
        });

        UpCompletionHandler upCompletionHandler = new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // Both outcomes are posted to the handler so the callback runs on that thread; a
                // failure carries the uploader's error text.
                if (info.isOK()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success();
                        }
                    });

                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.error(new ACException(ACException.INTERNAL_ERROR, info.error));
                        }
                    });

                }
            }
        };
        // In-memory data wins when both data and file are set, and the upload key is
        // bucket/filename.
        if (file.getData() != null) {
            uploadManager.put(file.getData(), getUploadKey(file), token, upCompletionHandler, options);
        } else {
            if (file.getFile() != null) {
                uploadManager.put(file.getFile(), getUploadKey(file), token, upCompletionHandler, options);
            }
        }
    }

    public void uploadFileToAws(String url, final ACFileInfo fileInfo, final ProgressCallback progressCallback, final VoidCallback callback) {
        if (client == null) {
            client = new AsyncHttpClient();
        }

        RequestParams params = new RequestParams();
        // Data goes as a stream part named data and a file as a part named file. A missing file
        // fails before any request is made.
        if (fileInfo.getData() != null) {
            params.put("data", new ByteArrayInputStream(fileInfo.getData()));
        } else if (fileInfo.getFile() != null) {
            try {
                params.put("file", fileInfo.getFile());
            } catch (FileNotFoundException e) {
                callback.error(new ACException(ACException.INTERNAL_ERROR, e));
                return;
            }
        }
        if (fileInfo.isPublic()) {
            client.addHeader("x-amz-acl", "public-read");
        } else {
            // the client is shared, so drop a header left over from an earlier public upload
            client.removeHeader("x-amz-acl");
        }

        // Tagged by bucket/filename so that cancelUpload can stop it through the client.
        client.put(AC.context, url, params, new AsyncHttpResponseHandler() {
            public Object getTag() {
                return getUploadKey(fileInfo);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progressCallback != null) {
                    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    progressCallback.progress(new Double(df.format(100F * bytesWritten / totalSize)));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                callback.success();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                callback.error(new ACException(statusCode, throwable));
            }
        });
    }

    @Override
    public void cancelUpload(ACFileInfo file) {
        // Once a Qiniu upload has run, cancelling uses the flag map; otherwise the HTTP request is
        // cancelled by tag, once a download or PUT upload has made the client.
        if (uploadManager != null) {
            uploadCancelledMap.put(getUploadKey(file), true);
        } else if (client != null) {
            client.cancelRequestsByTAG(getUploadKey(file),true);
        }
    }

    /**
     * Example: bucket photos and filename a.jpg give photos/a.jpg, so uploads with the same bucket
     * and name share one cancel flag.
     */
    private String getUploadKey(ACFileInfo file) {
        return file.getBucket() + "/" + file.getFilename();
    }
}
