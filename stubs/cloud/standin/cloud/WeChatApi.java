/*
 * Cloud stand-in for the WeChat API LoginActivity calls (GET, JSON answers): /sns/oauth2/access_token
 * turns the code of an account a test or the start registered into a new access_token and the
 * account's openid; /sns/userinfo answers that access_token and openid with openid, nickname and
 * headimgurl. Anything else gets errcode/errmsg.
 */
package standin.cloud;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatApi implements CloudServer.Route {
    public static final String ACCESS_TOKEN_PATH = "/sns/oauth2/access_token";
    public static final String USER_INFO_PATH = "/sns/userinfo";

    private static class Account {
        String openId;
        String nickname;
        String headImgUrl;
    }

    /** code -> account */
    private final Map<String, Account> codes = new HashMap<>();
    /** access token -> account */
    private final Map<String, Account> tokens = new HashMap<>();

    /** The WeChat account that signs in with this authorisation code. */
    public synchronized void addAccount(String code, String openId, String nickname, String headImgUrl) {
        Account account = new Account();
        account.openId = openId;
        account.nickname = nickname;
        account.headImgUrl = headImgUrl;
        codes.put(code, account);
    }

    @Override
    public synchronized CloudServer.Reply handle(CloudServer.Request request) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Codes stay usable after use here, whereas WeChat accepts each code only once.
            if (request.path.equals(ACCESS_TOKEN_PATH) && codes.containsKey(request.query.get("code"))) {
                Account account = codes.get(request.query.get("code"));
                String token = UUID.randomUUID().toString();
                tokens.put(token, account);
                // Tokens never expire here despite expires_in, and WeChat's refresh_token and
                // scope are left out of the answer.
                json.put("access_token", token).put("expires_in", 7200).put("openid", account.openId);
            } else if (request.path.equals(USER_INFO_PATH) && tokens.containsKey(request.query.get("access_token"))
                    && tokens.get(request.query.get("access_token")).openId.equals(request.query.get("openid"))) {
                Account account = tokens.get(request.query.get("access_token"));
                json.put("openid", account.openId).put("nickname", account.nickname)
                        .put("headimgurl", account.headImgUrl);
            } else {
                json.put("errcode", 40001).put("errmsg", "invalid code or access_token");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return new CloudServer.Reply(200, "application/json", json.toString().getBytes("UTF-8"));
    }
}
