/*
 * Sends one ACMsg request to a cloud service as a blocking HTTP POST and turns the reply into a
 * new ACMsg. The constructor only stores the target and the request. postData builds the URL from
 * the router address, service name, version and message name, and makes sure the request has a
 * body in one of three accepted formats. It then adds the context headers, sends the request, and
 * passes a 200 reply to parseClientResp. The request object is shared state: postData may write a
 * marshalled payload back into it and close its stream payload. Failures reach the caller as
 * ACException, and the connection is disconnected before postData returns.
 */
package com.bradalin.cloudservice;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.conn.ConnectTimeoutException;

public class ACServiceSyncClient {
    private String serviceName;
    private int serviceVersion;
    private String routerAddr;
    /**
     * The request being sent. postData reads its name, payload, keys and context, and may replace
     * its payload or close its stream payload, so callers see those changes afterwards.
     */
    private ACMsg req;
    private static final String TAG = "ACServiceClient";

    /**
     * Nothing is checked or sent here. All the work happens in postData, which blocks the calling
     * thread until the reply has been read.
     */
    public ACServiceSyncClient(String serviceName, int serviceVersion, String routerAddr, ACMsg req) {
        this.req = req;
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
        this.routerAddr = routerAddr;
    }

    /**
     * Joins the address, the service, "v" plus the version, and the request's message name with
     * slashes. Address A, service zc-timer-task, version 1 and message addTask give
     * A/zc-timer-task/v1/addTask. A trailing slash on the address would give a double slash.
     */
    private String getFullUrl(String service, int version, String addr) {
        return addr + "/" + service + "/v" + String.valueOf(version) + "/" + req.getName();
    }

    /**
     * Returns the parsed reply only when the server answers HTTP 200. Every failure on the way is
     * raised as an ACException.
     */
    public ACMsg postData() throws ACException {
        String urlStr = getFullUrl(serviceName, serviceVersion, routerAddr);
        String payloadFormat = req.getPayloadFormat();
        LogUtil.d(TAG, payloadFormat);
        int length = req.getPayloadSize();
        byte[] payload = req.getPayload();

        // A request with no payload format is treated as an object message. It is marshalled to
        // bytes and tagged application/x-zc-object. The bytes are written back into req, and the
        // length header becomes the marshalled size.
        if (payloadFormat == null) {
            try {
                payload = ACObjectMarshaller.marshal(req);
            } catch (Exception e) {
                // Marshalling failures are reported as MARSHAL_ERROR before any URL or connection
                // is built.
                throw new ACException(ACException.MARSHAL_ERROR, e.getMessage());
            }
            payloadFormat = "application/x-zc-object";
            length = payload.length;
            req.setPayload(payload, payloadFormat);
        }

        // Only octet-stream, x-zc-object and text/json are accepted, matched exactly and
        // case-sensitively. Any other format fails here with WRONG_PAYLOAD_FORMAT and nothing is
        // sent.
        if (payloadFormat == null ||
                (!payloadFormat.equals("application/octet-stream") &&
                        !payloadFormat.equals("application/x-zc-object") &&
                        !payloadFormat.equals("text/json"))) {
            throw new ACException(ACException.WRONG_PAYLOAD_FORMAT, "wrong request payload format");
        }
        if (payloadFormat.equals("application/octet-stream")) {
            // When no byte payload is set, a stream payload is read fully into memory and closed,
            // so this call consumes it. With neither present, payload stays null and the POST
            // later goes out with no body.
            if (payload == null) {
                InputStream streamPayload = req.getStreamPayload();
                if (streamPayload != null) {
                    try {
                        payload = ACUtils.inToBytes(streamPayload);
                        req.closeStreamPayload();
                    } catch (Exception e) {
                        // A failure while reading or closing the stream is reported as
                        // INTERNAL_ERROR carrying the exception's text.
                        throw new ACException(ACException.INTERNAL_ERROR, e.toString());
                    }
                }
            }
            // octet-stream requests carry their attributes as query parameters
            Set<String> keys = req.getKeys();
            // An empty key set leaves the URL with no "?" at all.
            if (!keys.isEmpty()) {
                urlStr = urlStr + "?";
                for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
                    String key = it.next();
                    // Values of any type are sent as their toString text.
                    String value = req.get(key).toString();
                    try {
                        // Every value is URL-encoded, so "&", "=", "#" or "%" in it stay part of
                        // the value.
                        value = URLEncoder.encode(value, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }

                    // The "&" goes only between pairs, never after the last one. Keys a and b
                    // holding "x y" and 5 give ?a=x+y&b=5, in the key set's iteration order.
                    if (it.hasNext()) {
                        urlStr = urlStr + key + "=" + value + "&";
                    } else {
                        urlStr = urlStr + key + "=" + value;
                    }
                }
            }
        }

        LogUtil.d(TAG, urlStr);
        // Binary bodies are logged as a list of byte values, other formats as text in the platform
        // charset.
        if (payloadFormat.equals("application/octet-stream")) {
            LogUtil.d(TAG, Arrays.toString(payload));
        } else {
            LogUtil.d(TAG, new String(payload));
        }
        // Declared outside the try so the finally block can disconnect it on every exit path.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            // The configured timeouts are multiplied by 1000 because HttpURLConnection takes
            // milliseconds.
            connection.setConnectTimeout(ACConfiguration.CONNECT_TIMEOUT * 1000);
            connection.setReadTimeout(ACConfiguration.READ_TIMEOUT * 1000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", payloadFormat);
            // Declares the body length: the marshalled size for requests marshalled above,
            // otherwise the value req.getPayloadSize() reports.
            connection.setRequestProperty("X-Zc-Content-Length", String.valueOf(length));
            // Each context field becomes a header only when it is non-null. Without a context,
            // none of these headers are sent, and neither are the device OS and operation type
            // headers.
            if (req.getContext() != null) {
                if (req.getContext().getMajorDomain() != null) {
                    connection.setRequestProperty("X-Zc-Major-Domain", req.getContext().getMajorDomain());
                    LogUtil.d("ACHeader", "X-Zc-Major-Domain:" + req.getContext().getMajorDomain());
                }
                if (req.getContext().getMajorDomainId() != null) {
                    connection.setRequestProperty("X-Zc-Major-Domain-Id", String.valueOf(req.getContext().getMajorDomainId()));
                    LogUtil.d("ACHeader", "X-Zc-Major-Domain-Id:" + req.getContext().getMajorDomainId());
                }
                if (req.getContext().getSubDomain() != null) {
                    connection.setRequestProperty("X-Zc-Sub-Domain", req.getContext().getSubDomain());
                    LogUtil.d("ACHeader", "X-Zc-Sub-Domain:" + req.getContext().getSubDomain());
                }
                if (req.getContext().getAccessMode() != null) {
                    connection.setRequestProperty("X-Zc-Access-Mode", req.getContext().getAccessMode());
                    LogUtil.d("ACHeader", "X-Zc-Access-Mode:" + req.getContext().getAccessMode());
                }
                if (req.getContext().getTraceId() != null) {
                    connection.setRequestProperty("X-Zc-Trace-Id", req.getContext().getTraceId());
                    LogUtil.d("ACHeader", "X-Zc-Trace-Id:" + req.getContext().getTraceId());
                }
                if (req.getContext().getTraceStartTime() != null) {
                    connection.setRequestProperty("X-Zc-Trace-Start-Time", req.getContext().getTraceStartTime());
                    LogUtil.d("ACHeader", "X-Zc-Trace-Start-Time:" + req.getContext().getTraceStartTime());
                }
                if (req.getContext().getTimestamp() != null) {
                    connection.setRequestProperty("X-Zc-Timestamp", req.getContext().getTimestamp());
                    LogUtil.d("ACHeader", "X-Zc-Timestamp:" + req.getContext().getTimestamp());
                }
                if (req.getContext().getTimeout() != null) {
                    connection.setRequestProperty("X-Zc-Timeout", req.getContext().getTimeout());
                    LogUtil.d("ACHeader", "X-Zc-Timeout:" + req.getContext().getTimeout());
                }
                if (req.getContext().getNonce() != null) {
                    connection.setRequestProperty("X-Zc-Nonce", req.getContext().getNonce());
                    LogUtil.d("ACHeader", "X-Zc-Nonce:" + req.getContext().getNonce());
                }
                if (req.getContext().getUserId() != null) {
                    connection.setRequestProperty("X-Zc-User-Id", req.getContext().getUserId());
                    LogUtil.d("ACHeader", "X-Zc-User-Id:" + req.getContext().getUserId());
                }
                if (req.getContext().getSignature() != null) {
                    connection.setRequestProperty("X-Zc-User-Signature", req.getContext().getSignature());
                    // The signature value goes out in the header but is masked as *** in the log.
                    LogUtil.d("ACHeader", "X-Zc-User-Signature:***");
                }
                if (req.getContext().getMethodVersion() != null) {
                    connection.setRequestProperty("X-Zc-Version", String.valueOf(req.getContext().getMethodVersion()));
                    LogUtil.d("ACHeader", "X-Zc-Version:" + req.getContext().getMethodVersion());
                }
                if (req.getContext().getPhoneId() != null) {
                    connection.setRequestProperty("X-Zc-Phone-Id", String.valueOf(req.getContext().getPhoneId()));
                    LogUtil.d("ACHeader", "X-Zc-Phone-Id:" + req.getContext().getPhoneId());
                }
                connection.setRequestProperty("X-Zc-Device-Os", "android");
                connection.setRequestProperty("X-Zc-Operation-Type", "app");
            }
            // Output is enabled and written only when there are bytes; a null or empty payload
            // connects and posts with no body.
            if (payload != null && payload.length > 0) {
                connection.setDoOutput(true);
                connection.connect();
                OutputStream os = connection.getOutputStream();
                os.write(payload);
                os.flush();
                os.close();
            } else {
                connection.connect();
            }
            // Only HTTP 200 counts as success. parseClientResp reads the reply while the
            // connection is still open, before the finally block disconnects it.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return parseClientResp(connection);
            } else {
                LogUtil.d(TAG, "errorCode:" + connection.getResponseCode() + "  errorMessage:" + connection.getResponseMessage());
                throw new ACException(connection.getResponseCode(), connection.getResponseMessage());
            }
        } catch (ConnectTimeoutException e) {
            throw new ACException(ACException.TIMEOUT, "connect timeout");
        } catch (SocketTimeoutException e) {
            throw new ACException(ACException.TIMEOUT, "request timeout");
        } catch (SocketException e) {
            throw new ACException(ACException.INTERNET_ERROR, "internet error");
        } catch (Exception e) {
            throw new ACException(ACException.INTERNAL_ERROR, e.toString());
        } finally {
            // Runs on success, on every rethrow, and even when URL building failed before a
            // connection existed, hence the null check.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds the reply from headers and body. The x-zc-msg-name header gives its name, and each
     * x-zc-msg-attr_ header becomes an attribute. A missing name, an unexpected content type or an
     * empty non-binary body throws a plain Exception.
     */
    private ACMsg parseClientResp(HttpURLConnection connection) throws Exception {
        ACMsg resp = new ACMsg();
        String msgName = null;
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers != null) {
            for (String key : headers.keySet()) {
                // HttpURLConnection lists the status line under a null key, and that entry is
                // skipped here.
                if (key != null) {
                    // Header names are compared in lower case, so any capitalization the server
                    // uses matches.
                    if (key.toLowerCase().equals("x-zc-msg-name")) {
                        msgName = connection.getHeaderField(key);
                    } else if (key.toLowerCase().startsWith("x-zc-msg-attr_")) {
                        // The attribute name is lower-cased and the prefix cut, and the value
                        // stays a string. X-Zc-Msg-Attr_DeviceId: 5 becomes attribute deviceid =
                        // "5".
                        resp.put(key.toLowerCase().substring("x-zc-msg-attr_".length()), connection.getHeaderField(key));
                    }
                    LogUtil.d(TAG, "header:" + "[" + "name:" + key + "---value:" + connection.getHeaderField(key) + "]");
                }
            }
        }

        LogUtil.d(TAG, "msgName:" + msgName);
        // An empty name is rejected the same as a missing one.
        if (msgName == null || msgName.equals("")) {
            throw new Exception("no msg name");
        }

        resp.setName(msgName);
        String payloadFormat = connection.getContentType();
        // The Content-Type must equal one of the three formats exactly, so a value carrying
        // parameters such as "; charset=utf-8" is refused.
        if (payloadFormat == null || (!payloadFormat.equals("application/octet-stream") &&
                !payloadFormat.equals("application/x-zc-object") &&
                !payloadFormat.equals("text/json"))) {
            throw new Exception("invalid payloadFormat");
        }
        LogUtil.d(TAG, "payloadFormat:" + payloadFormat);

        // A zero content length yields an empty payload without reading the body; an unknown (-1)
        // one, as in a chunked reply, is read to its end.
        if (connection.getContentLength() == 0) {
            LogUtil.d(TAG, "content length:0");
            resp.setPayload(new byte[0], payloadFormat);
        } else {
            InputStream in = connection.getInputStream();
            if (in == null) {
                throw new Exception("invalid payload");
            }

            if (payloadFormat.equals("application/octet-stream")) {
                // Binary replies are read here, since the connection is closed once this returns.
                resp.setPayload(ACUtils.inToBytes(in), payloadFormat);
            } else {
                byte[] content = ACUtils.inToBytes(in);
                // Object and JSON replies must have a non-empty body, whereas binary replies may
                // be empty.
                if (content == null || content.length == 0) {
                    throw new Exception("invalid payload");
                }
                LogUtil.d(TAG, "payload:" + new String(content));
                LogUtil.d(TAG, "setPayload");
                resp.setPayload(content, payloadFormat);
                // unmarshal receives resp only after its name, attributes and raw payload have
                // been set.
                if (payloadFormat.equals("application/x-zc-object")) {
                    LogUtil.d(TAG, "start-unmarshal");
                    ACObjectMarshaller.unmarshal(resp, content);
                }
            }
        }
        return resp;
    }
}
