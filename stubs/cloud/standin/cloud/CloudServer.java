/*
 * Cloud stand-in (run by tests and the start, never by the app): a small in-memory HTTP/1.1 server
 * on a free loopback port. POST /{service}/v{n}/{msgName} goes to the Service registered under the
 * service's name and is answered as ACServiceSyncClient parses it; any other method and path goes
 * to a Route added for it (GET pages and files, PUT uploads, the /zc-push WebSocket upgrade, the
 * WeChat API).
 */
package standin.cloud;

import com.bradalin.cloudservice.ACObjectMarshaller;
import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACMsg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class CloudServer {
    /** One request; its socket stays open for a route that takes the connection over. */
    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        /** Header names lowercased. */
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];
        public Socket socket;

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** Answers a request that is not a service call; null when it took the connection over. */
    public interface Route {
        Reply handle(Request request) throws IOException;
    }

    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    final AccountService accounts = new AccountService();
    private final BindService bind = new BindService(accounts);
    private final PushGateway push = new PushGateway(accounts);
    private final WeChatApi weChat = new WeChatApi();
    private ServerSocket serverSocket;

    public CloudServer() {
        addService("zc-account", accounts);
        addService("zc-bind", bind);
        addService("zc-warehouse", new WarehouseService());
        addService("zc-timer-task", new TimerService(accounts));
        addService("zc-blobstore", new BlobService(this));
        addService("zc-ota", new OtaService(this));
        addService("zc-pm25", new WeatherService());
        addService("zc-feedback", new FeedbackService());
        addService("hc-service", new HcService());
        addRoute("GET", ACConfiguration.PUSH_PATH, push);
        addRoute("GET", WeChatApi.ACCESS_TOKEN_PATH, weChat);
        addRoute("GET", WeChatApi.USER_INFO_PATH, weChat);
    }

    public void addService(String name, Service service) {
        services.put(name, service);
    }

    /** A registered service, for a test to give it what the cloud knows (versions, readings...). */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String name) {
        return (T) services.get(name);
    }

    /** The push gateway, to push a changed row to the phones watching its table. */
    public PushGateway push() {
        return push;
    }

    /** The WeChat API LoginActivity calls, to register the WeChat accounts that sign in. */
    public WeChatApi weChat() {
        return weChat;
    }

    /** Routes requests with this method whose path (query left out) starts with pathPrefix. */
    public void addRoute(String method, String pathPrefix, Route route) {
        routes.put(method + " " + pathPrefix, route);
    }

    /** The last verify code issued for the account, or null. */
    public String verifyCode(String account) {
        return accounts.verifyCode(account);
    }

    /** Lifetimes of the tokens issued from now on, in seconds. */
    public void setTokenLifetimes(long accessSeconds, long refreshSeconds) {
        accounts.setTokenLifetimes(accessSeconds, refreshSeconds);
    }

    /** The 16-character key zc-bind gives the physical device (the one its LAN frames use). */
    public String aesKey(String physicalDeviceId) {
        return bind.aesKey(physicalDeviceId);
    }

    /** Marks the physical device online or offline for zc-bind's status and sendToDevice. */
    public void setDeviceOnline(String physicalDeviceId, boolean online) {
        bind.setOnline(physicalDeviceId, online);
    }

    /** A sub-device joins the gateway while its matching is open; false when it is not. */
    public boolean joinGateway(String gatewayPhysicalDeviceId, String physicalDeviceId) {
        return bind.joinGateway(gatewayPhysicalDeviceId, physicalDeviceId);
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        Thread connection = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                        connection.setDaemon(true);
                        connection.start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public String getRouterAddress() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    /**
     * One request per connection: it is answered and closed, unless a route took it over. The
     * request is read unbuffered, so a route that keeps the socket reads on from the next byte.
     */
    private void serve(Socket socket) {
        try {
            Request request = read(socket.getInputStream());
            request.socket = socket;
            Reply reply;
            try {
                reply = dispatch(request);
            } catch (IOException e) {
                reply = new Reply(400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            }
            if (reply == null) {
                return;
            }
            write(socket.getOutputStream(), reply);
        } catch (IOException e) {
            // the client went away
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    private Reply dispatch(Request request) throws IOException {
        String[] parts = request.path.split("/");
        if (request.method.equals("POST") && parts.length == 4 && parts[2].startsWith("v")
                && services.containsKey(parts[1])) {
            return call(services.get(parts[1]), parts[3], request);
        }
        for (Map.Entry<String, Route> route : routes.entrySet()) {
            if ((request.method + " " + request.path).startsWith(route.getKey())) {
                return route.getValue().handle(request);
            }
        }
        return new Reply(404, "text/plain", "not found".getBytes("UTF-8"));
    }

    /**
     * The call's attributes come from its x-zc-object body, or from the query when the body is an
     * octet-stream. An ack carries the reply's attributes as x-zc-object, or, when the service set
     * an octet-stream payload, as X-Zc-Msg-Attr_ headers beside that payload.
     */
    private Reply call(Service service, String msgName, Request request) throws IOException {
        Call call = new Call(this, request);
        call.setName(msgName);
        if ("application/octet-stream".equals(request.header("Content-Type"))) {
            for (Map.Entry<String, String> param : request.query.entrySet()) {
                call.put(param.getKey(), param.getValue());
            }
        } else if (request.body.length > 0) {
            ACObjectMarshaller.unmarshal(call, request.body);
        }
        ACMsg resp = new ACMsg();
        resp.setName(ACMsg.ACK_NAME);
        try {
            service.handle(call, resp);
        } catch (CloudException e) {
            resp = new ACMsg();
            resp.setName(ACMsg.ERR_NAME);
            resp.put("errorCode", e.code);
            resp.put("error", e.getMessage());
        }
        Reply reply;
        if ("application/octet-stream".equals(resp.getPayloadFormat())) {
            reply = new Reply(200, "application/octet-stream", resp.getPayload());
            for (String key : resp.getKeys()) {
                reply.headers.put("X-Zc-Msg-Attr_" + key, resp.getString(key));
            }
        } else {
            reply = new Reply(200, "application/x-zc-object", ACObjectMarshaller.marshal(resp));
        }
        reply.headers.put("X-Zc-Msg-Name", resp.getName());
        return reply;
    }

    private static Request read(InputStream in) throws IOException {
        Request request = new Request();
        String[] line = readLine(in).split(" ");
        if (line.length < 2) {
            throw new IOException("no request line");
        }
        request.method = line[0];
        String target = line[1];
        int mark = target.indexOf('?');
        request.path = mark < 0 ? target : target.substring(0, mark);
        if (mark >= 0) {
            for (String pair : target.substring(mark + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                // A header name that repeats keeps only its last value here, where HTTP joins
                // repeated fields into one comma-separated list.
                request.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        header.substring(colon + 1).trim());
            }
        }
        // Only a Content-Length body is read. A chunked body (Transfer-Encoding: chunked), which
        // an HTTP/1.1 server must accept, is left unread here.
        String length = request.header("Content-Length");
        if (length != null) {
            request.body = new byte[Integer.parseInt(length)];
            new DataInputStream(in).readFully(request.body);
        }
        return request;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    private static void write(OutputStream out, Reply reply) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status
                + (reply.status < 300 ? " OK" : reply.status == 404 ? " Not Found" : " Bad Request") + "\r\n");
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Content-Type: ").append(reply.contentType).append("\r\n");
        head.append("Content-Length: ").append(reply.body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("UTF-8"));
        out.write(reply.body);
        out.flush();
    }
}
