/*
 * Covers the file manager's upload, download-link and download calls against the test cloud, for
 * both byte arrays and files. content is the payload for every upload, and crc is its CRC-16,
 * which each download receives to check what comes back. Other tests cover progress under a
 * comma-decimal locale, cancelling an upload or a download, and refusals for a missing session,
 * missing data, or a user without access.
 */
package com.bradalin.cloudservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACFileMgr;
import com.bradalin.utils.Crc16Util;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.cloud.BlobService;

public class ACFileManagerTest extends CloudTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] content = "twelve beats".getBytes();
    /**
     * Computed over the whole content. Passing crc ^ 1 flips the lowest bit, so a download given
     * it must fail.
     */
    private final int crc = Crc16Util.GetCrc16(content, content.length);

    /** Uploads and returns the last progress reported. */
    private double upload(ACFileInfo info) throws InterruptedException {
        // A one-element array lets the anonymous callback store the latest percent for the method
        // to return.
        final double[] progress = new double[1];
        Result<Void> uploaded = new Result<>();
        AC.fileMgr().uploadFile(info, new ProgressCallback() {
            @Override
            public void progress(double percent) {
                progress[0] = percent;
            }
        }, uploaded);
        uploaded.get();
        return progress[0];
    }

    /**
     * Asks for a download link for the uploaded file and returns it, passing 60 as given.
     */
    private String url(ACFileInfo info) throws InterruptedException {
        Result<String> url = new Result<>();
        AC.fileMgr().getDownloadUrl(info, 60, url);
        return url.get();
    }

    @Test
    public void uploadsBytesAndDownloadsThemCheckingTheCrc() throws Exception {
        signUp("ann@example.com", "pw");
        ACFileInfo info = new ACFileInfo("hc-ecg", "a.ecg");
        info.setData(content);
        upload(info);
        String url = url(info);

        Result<byte[]> bytes = new Result<>();
        AC.fileMgr().downloadFile(url, crc, null, bytes);
        assertArrayEquals(content, bytes.get());
        bytes = new Result<>();
        // Flipping one bit of the expected CRC makes the same bytes fail with CHECK_CRC_FAILURE.
        AC.fileMgr().downloadFile(url, crc ^ 1, null, bytes);
        assertEquals(ACException.CHECK_CRC_FAILURE, bytes.errorCode());

        // a private file's link is only for the users its ACL names
        AC.accountMgr().logout();
        // bo is a different user and is refused the link with NO_PERMISSION and its message.
        signUp("bo@example.com", "pw");
        Result<String> refused = new Result<>();
        AC.fileMgr().getDownloadUrl(info, 60, refused);
        assertEquals(BlobService.NO_PERMISSION, refused.errorCode());
        assertEquals("no permission", refused.error.getMessage());
    }

    @Test
    public void uploadsAFileAndDownloadsItToAFileCheckingTheCrc() throws Exception {
        signUp("ann@example.com", "pw");
        File source = folder.newFile();
        Files.write(source.toPath(), content);
        // This info uses the three-argument constructor with true, and it takes its data from a
        // file instead of bytes.
        ACFileInfo info = new ACFileInfo(true, "hc-ecg", "b.ecg");
        info.setFile(source);
        // The last progress reported for the file upload must be 100.0.
        assertEquals(100.0, upload(info), 0);
        String url = url(info);

        File target = new File(folder.getRoot(), "copy");
        Result<Void> downloaded = new Result<>();
        AC.fileMgr().downloadFile(target, url, crc, null, downloaded);
        downloaded.get();
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        downloaded = new Result<>();
        // Downloading to the file named bad with the wrong CRC must fail with CHECK_CRC_FAILURE.
        AC.fileMgr().downloadFile(new File(folder.getRoot(), "bad"), url, crc ^ 1, null, downloaded);
        assertEquals(ACException.CHECK_CRC_FAILURE, downloaded.errorCode());
    }

    @Test
    public void reportsProgressUnderACommaDecimalLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Decimals in the GERMANY locale use a comma. The finally block restores the previous
        // default so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            signUp("ann@example.com", "pw");
            ACFileInfo info = new ACFileInfo("hc-ecg", "e.ecg");
            info.setData(content);
            // The slots hold the last progress of the byte download, the file download and the
            // upload, in that order, and each must end at 100.0.
            final double[] progress = new double[3];
            progress[2] = upload(info);
            Result<byte[]> bytes = new Result<>();
            AC.fileMgr().downloadFile(url(info), crc, percent -> progress[0] = percent, bytes);
            bytes.get();
            Result<Void> downloaded = new Result<>();
            AC.fileMgr().downloadFile(folder.newFile(), url(info), crc, percent -> progress[1] = percent, downloaded);
            downloaded.get();
            assertArrayEquals(new double[] {100.0, 100.0, 100.0}, progress, 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void cancelsAnUploadWhileItsInfoIsPending() throws Exception {
        signUp("ann@example.com", "pw");
        // A new ACFileManager is used here instead of the one from AC.
        ACFileManager files = new ACFileManager();
        ACFileInfo info = new ACFileInfo("hc-ecg", "f.ecg");
        info.setData(content);
        Result<Void> uploaded = new Result<>();
        files.uploadFile(info, null, uploaded);
        // cancelUpload follows uploadFile at once. The test only needs await to return and checks
        // neither success nor failure.
        files.cancelUpload(info);
        uploaded.await();
    }

    @Test
    public void refusesAnUploadWithoutLoginOrData() throws Exception {
        ACFileInfo info = new ACFileInfo("hc-ecg", "c.ecg");
        Result<Void> uploaded = new Result<>();
        AC.fileMgr().uploadFile(info, null, uploaded);
        // Without a session the upload fails with NO_LOGIN. After login the info still has no
        // data, so it fails with INVALID_PARAMETERS.
        assertEquals(ACException.NO_LOGIN, uploaded.errorCode());
        signUp("ann@example.com", "pw");
        uploaded = new Result<>();
        AC.fileMgr().uploadFile(info, null, uploaded);
        assertEquals(ACException.INVALID_PARAMETERS, uploaded.errorCode());
    }

    @Test
    public void cancelledDownloadClosesItsConnectionAndReportsNothing() throws Exception {
        ACFileMgr files = AC.fileMgr();
        // Port 0 takes any free loopback port. The listener accepts the connection but never
        // answers, so the download stays pending until it is cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Both timeouts stop the test from hanging if the client never connects or never
            // closes the connection.
            silent.setSoTimeout(5000);
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/blobs/files/hc-ecg/d.ecg";
            Result<byte[]> bytes = new Result<>();
            files.downloadFile(url, 0, null, bytes);
            try (Socket connection = silent.accept()) {
                connection.setSoTimeout(5000);
                // cancelDownload is given the same url string the download used.
                files.cancelDownload(url);
                // read until the cancelled request's connection closes
                while (connection.getInputStream().read() >= 0) {
                }
            }
            // Runs the main looper for one second so that any callback posted after the cancel
            // would arrive before done is checked.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(bytes.done);
        }
    }
}
