/*
 * Cloud stand-in's zc-ota service: the versions a test releases per sub-domain and OTA type, each
 * with its mode, log and one file (kept in the file store, checksum = the SDK's CRC-16 of it).
 * checkUpdate offers the newest release above the device's version (the one sent, else the one
 * otaMediaDone recorded for the physical device id); its status is 1 once confirmUpdate confirmed
 * that version for the device id, else 0.
 */
package standin.cloud;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.utils.Crc16Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtaService implements Service {
    public static final int NO_SUCH_VERSION = 3851;

    private final CloudServer server;
    /** "subDomain/otaType" -> releases: version, otaMode, upgradeLog, fileName, checksum */
    private final Map<String, List<ACObject>> releases = new HashMap<>();
    /** physicalDeviceId -> version its media reached */
    private final Map<String, String> versions = new HashMap<>();
    /** deviceId -> version confirmed for it */
    private final Map<Long, String> confirmed = new HashMap<>();

    OtaService(CloudServer server) {
        this.server = server;
    }

    public synchronized void release(String subDomain, int otaType, String version, int otaMode, String upgradeLog,
                                     String fileName, byte[] file) {
        String key = subDomain + "/" + otaType;
        if (!releases.containsKey(key)) {
            releases.put(key, new ArrayList<ACObject>());
        }
        releases.get(key).add(new ACObject().put("version", version).put("otaMode", otaMode)
                .put("upgradeLog", upgradeLog).put("fileName", fileName)
                .put("checksum", Crc16Util.GetCrc16(file, file.length)));
        server.<BlobService>service("zc-blobstore").store("ota", fileName, file, true);
    }

    @Override
    public synchronized void handle(Call call, ACMsg resp) throws CloudException {
        call.userId();
        String subDomain = call.request.header("X-Zc-Sub-Domain");
        int otaType = call.getInt("otaType");
        switch (call.getName()) {
            case "checkUpdate":
                String current = call.contains("version") ? call.getString("version")
                        : versions.containsKey(call.getString("physicalDeviceId"))
                        ? versions.get(call.getString("physicalDeviceId")) : "";
                ACObject newest = null;
                List<ACObject> list = releases.get(subDomain + "/" + otaType);
                for (ACObject release : list == null ? new ArrayList<ACObject>() : list) {
                    if (compare(release.getString("version"), newest == null ? current : newest.getString("version")) > 0) {
                        newest = release;
                    }
                }
                resp.put("update", newest == null ? 0 : 1);
                if (newest != null) {
                    String target = newest.getString("version");
                    resp.put("currentVersion", current);
                    resp.put("targetVersion", target);
                    resp.put("otaMode", newest.getInt("otaMode"));
                    resp.put("upgradeLog", newest.getString("upgradeLog"));
                    resp.put("status", target.equals(confirmed.get(call.getLong("deviceId"))) ? 1 : 0);
                    resp.add("files", new ACObject().put("name", newest.getString("fileName")).put("type", otaType)
                            .put("checksum", newest.getInt("checksum")).put("downloadUrl",
                                    server.<BlobService>service("zc-blobstore")
                                            .url(call.request, "ota", newest.getString("fileName"), 3600)));
                }
                break;
            case "confirmUpdate":
                confirmed.put(call.getLong("deviceId"), released(subDomain, otaType, call.getString("targetVersion")));
                break;
            case "otaMediaDone":
                versions.put(call.getString("physicalDeviceId"),
                        released(subDomain, otaType, call.getString("targetVersion")));
                break;
            default:
                throw new CloudException(AccountService.NO_SUCH_METHOD, "no such method: " + call.getName());
        }
    }

    private String released(String subDomain, int otaType, String version) throws CloudException {
        List<ACObject> list = releases.get(subDomain + "/" + otaType);
        for (ACObject release : list == null ? new ArrayList<ACObject>() : list) {
            if (release.getString("version").equals(version)) {
                return version;
            }
        }
        throw new CloudException(NO_SUCH_VERSION, "no such version: " + version);
    }

    /** Dotted versions compared number by number ("1.10" > "1.9"); "" is below every version. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && x[i].matches("\\d+") ? Long.parseLong(x[i]) : -1;
            long q = i < y.length && y[i].matches("\\d+") ? Long.parseLong(y[i]) : -1;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }
}
