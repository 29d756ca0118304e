/*
 * Cloud stand-in's zc-warehouse service: the devices activated here, by physical id, with the
 * versions they reported, the address they called from, and their first and last activation times
 * ("yyyy-MM-dd HH:mm:ss", UTC). It has no address-to-place lookup, so country, province and city
 * stay empty.
 */
package standin.cloud;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;

import java.util.HashMap;
import java.util.Map;

public class WarehouseService implements Service {
    private final Map<String, ACObject> devices = new HashMap<>();

    @Override
    public synchronized void handle(Call call, ACMsg resp) throws CloudException {
        switch (call.getName()) {
            case "activateDevice":
                ACObject device = devices.get(call.getString("physicalDeviceId"));
                String now = AccountService.format(System.currentTimeMillis());
                if (device == null) {
                    device = new ACObject().put("activeTime", now);
                    devices.put(call.getString("physicalDeviceId"), device);
                }
                device.put("ipAddr", call.request.socket.getInetAddress().getHostAddress());
                device.put("devVersion", call.getString("devVersion"));
                device.put("modVersion", call.getString("modVersion"));
                device.put("lastOnlineTime", now);
                break;
            case "getDeviceInfo":
                call.userId();
                device = devices.get(call.getString("physicalDeviceId"));
                if (device == null) {
                    throw new CloudException(BindService.NO_SUCH_DEVICE, "device not activated");
                }
                for (String key : device.getKeys()) {
                    resp.put(key, device.get(key));
                }
                break;
            default:
                throw new CloudException(AccountService.NO_SUCH_METHOD, "no such method: " + call.getName());
        }
    }
}
