/*
 * Exercises the OTA manager against the server's OTA service: checking for an update, downloading
 * the offered file, confirming the update and reporting it done, plus the refusal cases. check
 * wraps checkUpdate for the "healthcare" domain and blocks until the callback answers.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradalin.service.ACException;
import com.bradalin.service.ACOTACheckInfo;
import com.bradalin.service.ACOTAFileInfo;
import com.bradalin.service.ACOTAUpgradeInfo;
import com.bradalin.utils.Crc16Util;

import org.junit.Test;

import standin.cloud.OtaService;

public class ACOTAManagerTest extends CloudTest {
    private ACOTAUpgradeInfo check(ACOTACheckInfo info) throws InterruptedException {
        Result<ACOTAUpgradeInfo> upgrade = new Result<>();
        AC.otaMgr().checkUpdate("healthcare", info, upgrade);
        return upgrade.get();
    }

    @Test
    public void offersConfirmsAndFinishesAnUpdate() throws Exception {
        byte[] firmware = {7, 1, 1, 0};
        OtaService ota = server.service("zc-ota");
        ota.release("healthcare", 1, "1.0.9", 1, "old", "fw-1.0.9.bin", new byte[] {7});
        // With two releases, the device at 1.0.0 is offered 1.1.0, with its mode 2 and its log,
        // not 1.0.9.
        ota.release("healthcare", 1, "1.1.0", 2, "faster sync", "fw-1.1.0.bin", firmware);
        signUp("ann@example.com", "pw");

        ACOTACheckInfo device = new ACOTACheckInfo(7, "dev-7", "1.0.0", 1, "stable", "b1");
        ACOTAUpgradeInfo upgrade = check(device);
        assertTrue(upgrade.isUpdate());
        assertEquals("1.0.0", upgrade.getCurrentVersion());
        assertEquals("1.1.0", upgrade.getTargetVersion());
        assertEquals(2, upgrade.getOtaMode());
        assertEquals("faster sync", upgrade.getUpgradeLog());
        assertEquals(0, upgrade.getStatus());
        ACOTAFileInfo file = upgrade.getFiles().get(0);
        assertEquals("fw-1.1.0.bin", file.getName());
        // The offered checksum is the CRC-16 of the firmware bytes, and the same checksum is
        // handed to downloadFile along with the URL.
        assertEquals(Crc16Util.GetCrc16(firmware, firmware.length), file.getChecksum());
        Result<byte[]> downloaded = new Result<>();
        AC.fileMgr().downloadFile(file.getDownloadUrl(), file.getChecksum(), null, downloaded);
        assertArrayEquals(firmware, downloaded.get());

        Result<Void> confirmed = new Result<>();
        AC.otaMgr().confirmUpdate("healthcare", 7, "1.1.0", 1, confirmed);
        confirmed.get();
        // After confirming, a new check for the same device reports status 1 instead of 0.
        assertEquals(1, check(device).getStatus());
        Result<Void> done = new Result<>();
        AC.otaMgr().otaMediaDone("healthcare", "dev-7", "1.0.0", "1.1.0", done);
        done.get();
        // Once the media is reported done, a check with no current version finds no update.
        assertFalse(check(new ACOTACheckInfo(0, "dev-7", null, 1, "stable", "b1")).isUpdate());
    }

    @Test
    public void refusesBadChecksAndReportsTheCloudsError() throws Exception {
        Result<ACOTAUpgradeInfo> upgrade = new Result<>();
        AC.otaMgr().checkUpdate("healthcare", new ACOTACheckInfo(7, null, "1.0", 1, "", ""), upgrade);
        // Without a login the check fails before any parameter problem is reported.
        assertEquals(ACException.NO_LOGIN, upgrade.errorCode());
        signUp("ann@example.com", "pw");
        upgrade = new Result<>();
        AC.otaMgr().checkUpdate("", new ACOTACheckInfo(7, null, "1.0", 1, "", ""), upgrade);
        // An empty domain is rejected as INVALID_PARAMETERS.
        assertEquals(ACException.INVALID_PARAMETERS, upgrade.errorCode());
        Result<Void> confirmed = new Result<>();
        AC.otaMgr().confirmUpdate("healthcare", 7, "9.9", 1, confirmed);
        // The server's own error code and message reach the callback unchanged.
        assertEquals(OtaService.NO_SUCH_VERSION, confirmed.errorCode());
        assertEquals("no such version: 9.9", confirmed.error.getMessage());
    }
}
