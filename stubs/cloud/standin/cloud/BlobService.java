/*
 * Cloud stand-in's zc-blobstore service and the file store behind it. uploadFileInfo answers
 * storeType "aws" with an uptoken that is a one-time upload URL on this server; the PUT to it
 * (the SDK's multipart body, or raw bytes) stores the file under bucket/name with its ACL and
 * access type. getDownloadUrl gives a URL on this server valid for expireTime seconds: for a
 * public file to anyone, for a private one to a signed user the ACL names (read or write).
 */
package standin.cloud;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BlobService implements Service {
    public static final int NO_SUCH_FILE = 3901;
    public static final int NO_PERMISSION = 3902;

    private static final String UPLOADS = "/blobs/upload/";
    private static final String FILES = "/blobs/files/";

    /** A stored file, or one waiting for its upload (content null). */
    private static class Blob {
        String key;
        byte[] content;
        ACObject acl;
        boolean isPublic;
    }

    /** "bucket/name" -> file */
    private final Map<String, Blob> files = new HashMap<>();
    /** upload token -> the file it may upload */
    private final Map<String, Blob> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    BlobService(CloudServer server) {
        server.addRoute("PUT", UPLOADS, new CloudServer.Route() {
            @Override
            public CloudServer.Reply handle(CloudServer.Request request) throws IOException {
                return upload(request);
            }
        });
        server.addRoute("GET", FILES, new CloudServer.Route() {
            @Override
            public CloudServer.Reply handle(CloudServer.Request request) throws IOException {
                return download(request);
            }
        });
    }

    /** Stores a file another service offers for download. */
    synchronized void store(String bucket, String name, byte[] content, boolean isPublic) {
        Blob blob = new Blob();
        blob.key = bucket + "/" + name;
        blob.content = content;
        blob.acl = new ACObject();
        blob.isPublic = isPublic;
        files.put(blob.key, blob);
    }

    /** A download URL for a stored file on the server the request came to. */
    String url(CloudServer.Request request, String bucket, String name, long expireSeconds) {
        try {
            return "http://" + request.header("Host") + FILES + URLEncoder.encode(bucket, "UTF-8") + "/"
                    + URLEncoder.encode(name, "UTF-8") + "?expires=" + (System.currentTimeMillis() / 1000 + expireSeconds);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void handle(Call call, ACMsg resp) throws CloudException {
        String key = call.getString("bucket") + "/" + call.getString("name");
        switch (call.getName()) {
            case "uploadFileInfo":
                call.userId();
                Blob blob = new Blob();
                blob.key = key;
                blob.acl = call.getACObject("acl");
                blob.isPublic = call.getString("accessType").equals("public");
                String token = new BigInteger(128, random).toString(16);
                uploads.put(token, blob);
                resp.put("storeType", "aws");
                resp.put("uptoken", "http://" + call.request.header("Host") + UPLOADS + token);
                break;
            case "getDownloadUrl":
                blob = files.get(key);
                if (blob == null) {
                    throw new CloudException(NO_SUCH_FILE, "no such file");
                }
                if (!blob.isPublic && !granted(blob.acl, call.userId())) {
                    throw new CloudException(NO_PERMISSION, "no permission");
                }
                resp.put("downloadUrl", url(call.request, call.getString("bucket"), call.getString("name"),
                        call.getLong("expireTime")));
                break;
            default:
                throw new CloudException(AccountService.NO_SUCH_METHOD, "no such method: " + call.getName());
        }
    }

    private static boolean granted(ACObject acl, long userId) {
        for (String op : acl.getKeys()) {
            for (Object id : acl.getList(op)) {
                if (String.valueOf(id).equals(String.valueOf(userId))) {
                    return true;
                }
            }
        }
        return false;
    }

    private synchronized CloudServer.Reply upload(CloudServer.Request request) throws IOException {
        Blob blob = uploads.remove(request.path.substring(UPLOADS.length()));
        if (blob == null) {
            return new CloudServer.Reply(403, "text/plain", "invalid upload token".getBytes("UTF-8"));
        }
        blob.content = request.body;
        String type = String.valueOf(request.header("Content-Type"));
        int mark = type.indexOf("boundary=");
        if (type.startsWith("multipart/") && mark > 0) {
            // the first part's content: after its headers, up to the next boundary
            byte[] boundary = ("\r\n--" + type.substring(mark + "boundary=".length())).getBytes("UTF-8");
            int start = indexOf(request.body, "\r\n\r\n".getBytes("UTF-8"), 0) + 4;
            blob.content = Arrays.copyOfRange(request.body, start, indexOf(request.body, boundary, start));
        }
        files.put(blob.key, blob);
        return new CloudServer.Reply(200, "text/plain", new byte[0]);
    }

    private synchronized CloudServer.Reply download(CloudServer.Request request) throws IOException {
        String[] path = request.path.substring(FILES.length()).split("/");
        Blob blob = path.length != 2 ? null
                : files.get(URLDecoder.decode(path[0], "UTF-8") + "/" + URLDecoder.decode(path[1], "UTF-8"));
        String expires = request.query.get("expires");
        if (blob == null || expires == null || Long.parseLong(expires) * 1000 < System.currentTimeMillis()) {
            return new CloudServer.Reply(404, "text/plain", "not found".getBytes("UTF-8"));
        }
        return new CloudServer.Reply(200, "application/octet-stream", blob.content);
    }

    private static int indexOf(byte[] data, byte[] part, int from) throws IOException {
        for (int i = from; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        throw new IOException("malformed multipart body");
    }
}
