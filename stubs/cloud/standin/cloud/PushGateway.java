/*
 * Cloud stand-in's push gateway: the WebSocket endpoint at /zc-push (RFC 6455 handshake, masked
 * client frames, unmasked text frames back). Each frame is a JSON request whose verifySign is
 * checked as the access token's signature (else errCode 3515); loginWithSign, watch and unwatch
 * are answered with the request's name and seqId and errCode 0; a refused loginWithSign ends the
 * connection, so the phone reconnects (after refreshing its token). A connection keeps the tables it
 * watches; publish pushes a changed row to each logged-in connection watching its class with a
 * primary key the row matches and an opType sharing a bit with the change's; dropAll ends every
 * connection.
 */
package standin.cloud;

import com.bradalin.cloudservice.ACObjectMarshaller;
import com.bradalin.service.ACObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

public class PushGateway implements CloudServer.Route {
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private static class Connection {
        Socket socket;
        long userId;
        /** watch payloads: className, columes, primaryKey, opType */
        final List<ACObject> watches = new ArrayList<>();
    }

    private final AccountService accounts;
    private final List<Connection> connections = new ArrayList<>();

    PushGateway(AccountService accounts) {
        this.accounts = accounts;
    }

    /**
     * Pushes a change of a row of the class to the phones watching it: the primary key's fields
     * and, if the watch names columns, only those. Returns how many connections it went to.
     */
    public synchronized int publish(String className, int opType, ACObject row) throws IOException {
        int count = 0;
        for (Connection connection : connections) {
            for (ACObject watch : connection.watches) {
                ACObject key = watch.getACObject("primaryKey");
                if (connection.userId > 0 && watch.getString("className").equals(className)
                        && (watch.getLong("opType") & opType) != 0 && matches(key, row)) {
                    ACObject data = new ACObject();
                    for (String column : row.getKeys()) {
                        if (key.contains(column) || watch.getList("columes").isEmpty()
                                || watch.getList("columes").contains(column)) {
                            data.put(column, row.get(column));
                        }
                    }
                    send(connection, new ACObject().put("name", "data").put("payload", new ACObject()
                            .put("className", className).put("opType", opType).put("data", data)));
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /** Ends every connection, as a gateway restart does. */
    public synchronized void dropAll() throws IOException {
        for (Connection connection : connections) {
            connection.socket.close();
        }
        connections.clear();
    }

    /** Takes the connection over: handshake, then one answer per request frame until it closes. */
    @Override
    public CloudServer.Reply handle(CloudServer.Request request) throws IOException {
        String key = request.header("Sec-WebSocket-Key");
        if (key == null || !"websocket".equalsIgnoreCase(request.header("Upgrade"))) {
            return new CloudServer.Reply(400, "text/plain", "websocket upgrade expected".getBytes("UTF-8"));
        }
        Connection connection = new Connection();
        connection.socket = request.socket;
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + WEBSOCKET_GUID).getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        OutputStream out = request.socket.getOutputStream();
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes("UTF-8"));
        out.flush();
        synchronized (this) {
            connections.add(connection);
        }
        DataInputStream in = new DataInputStream(request.socket.getInputStream());
        try {
            while (true) {
                int opcode = in.readUnsignedByte() & 0x0F;
                int second = in.readUnsignedByte();
                long length = second & 0x7F;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] mask = new byte[4];
                if ((second & 0x80) != 0) {
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                if (opcode == 8) {
                    write(connection, 0x88, new byte[0]);
                    break;
                } else if (opcode == 9) {
                    write(connection, 0x8A, payload);
                } else if ((opcode == 1 || opcode == 2) && !answer(connection, payload)) {
                    write(connection, 0x88, new byte[0]);
                    break;
                }
            }
        } catch (IOException e) {
            // the phone went away
        }
        synchronized (this) {
            connections.remove(connection);
        }
        request.socket.close();
        return null;
    }

    /** Answers one request; false when it was a refused login. */
    private synchronized boolean answer(Connection connection, byte[] frame) throws IOException {
        ACObject request = new ACObject();
        ACObjectMarshaller.unmarshal(request, frame);
        ACObject header = request.getACObject("header");
        ACObject payload = request.getACObject("payload");
        ACObject reply = new ACObject().put("name", header.getString("name")).put("seqId", header.getLong("seqId"));
        try {
            long userId = signedUser(request.getACObject("verifySign"));
            switch (header.getString("name")) {
                case "loginWithSign":
                    connection.userId = userId;
                    break;
                case "watch":
                    connection.watches.add(payload);
                    break;
                case "unwatch":
                    for (Iterator<ACObject> it = connection.watches.iterator(); it.hasNext(); ) {
                        ACObject watch = it.next();
                        if (watch.getString("className").equals(payload.getString("className"))
                                && matches(watch.getACObject("primaryKey"), payload.getACObject("primaryKey"))
                                && matches(payload.getACObject("primaryKey"), watch.getACObject("primaryKey"))) {
                            it.remove();
                        }
                    }
                    break;
                default:
                    throw new CloudException(AccountService.NO_SUCH_METHOD, "no such method: " + header.getString("name"));
            }
            reply.put("errCode", 0).put("errMsg", "");
        } catch (CloudException e) {
            reply.put("errCode", e.code).put("errMsg", e.getMessage());
        }
        send(connection, reply);
        return reply.getLong("errCode") == 0 || !header.getString("name").equals("loginWithSign");
    }

    /** Checks verifySign as the signature headers of a service call are checked. */
    private long signedUser(ACObject verifySign) throws CloudException {
        CloudServer.Request signed = new CloudServer.Request();
        signed.headers.put("x-zc-user-id", verifySign.getString("userId"));
        signed.headers.put("x-zc-timestamp", verifySign.getString("timestamp"));
        signed.headers.put("x-zc-timeout", verifySign.getString("timeout"));
        signed.headers.put("x-zc-nonce", verifySign.getString("nonce"));
        signed.headers.put("x-zc-user-signature", verifySign.getString("sign"));
        return accounts.signedUser(signed, false).userId;
    }

    /** Whether every field of the key has the row's value. */
    private static boolean matches(ACObject key, ACObject row) {
        for (String field : key.getKeys()) {
            if (!String.valueOf((Object) key.get(field)).equals(String.valueOf((Object) row.get(field)))) {
                return false;
            }
        }
        return true;
    }

    private void send(Connection connection, ACObject message) throws IOException {
        write(connection, 0x81, ACObjectMarshaller.marshal(message));
    }

    /** One unmasked frame: FIN and opcode, the length, the payload. */
    private void write(Connection connection, int first, byte[] payload) throws IOException {
        synchronized (connection) {
            OutputStream out = connection.socket.getOutputStream();
            out.write(first);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xFF);
            } else {
                out.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) {
                    out.write((int) ((long) payload.length >> shift) & 0xFF);
                }
            }
            out.write(payload);
            out.flush();
        }
    }
}
