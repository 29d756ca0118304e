/*
 * Cloud stand-in's zc-account service: accounts (email or phone, password, nick name, profile, one
 * open id per provider), the verify codes it issued, and each account's access and refresh token
 * with their expiries ("yyyy-MM-dd HH:mm:ss", UTC). Error codes are the stand-in's own, except
 * 3515 (invalid access token), which the SDK knows.
 */
package standin.cloud;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AccountService implements Service {
    public static final int NO_SUCH_METHOD = 3001;
    public static final int ACCOUNT_EXISTS = 3501;
    public static final int NO_SUCH_ACCOUNT = 3502;
    public static final int WRONG_PASSWORD = 3503;
    public static final int WRONG_VERIFY_CODE = 3504;
    public static final int OPEN_ID_TAKEN = 3505;
    public static final int INVALID_TOKEN = 3515;

    static class Account {
        long userId;
        String email = "";
        String phone = "";
        String password = "";
        String nickName = "";
        final ACObject profile = new ACObject();
        /** provider -> open id */
        final Map<String, String> openIds = new LinkedHashMap<>();
        String token;
        String refreshToken;
        long tokenExpire;
        long refreshTokenExpire;
    }

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long accessSeconds = 2 * 3600;
    private long refreshSeconds = 30 * 24 * 3600;

    synchronized String verifyCode(String account) {
        return verifyCodes.get(account);
    }

    synchronized void setTokenLifetimes(long accessSeconds, long refreshSeconds) {
        this.accessSeconds = accessSeconds;
        this.refreshSeconds = refreshSeconds;
    }

    @Override
    public synchronized void handle(Call call, ACMsg resp) throws CloudException {
        Account account;
        switch (call.getName()) {
            case "sendVerifyCode":
                verifyCodes.put(call.getString("account"), String.format("%06d", random.nextInt(1000000)));
                break;
            case "checkVerifyCode":
                resp.put("valid", call.getString("verifyCode").equals(verifyCodes.get(call.getString("account"))));
                break;
            case "checkExist":
                resp.put("exist", find(call.getString("account")) != null);
                break;
            case "register":
                account = new Account();
                setAccount(account, call);
                account.userId = accounts.size() + 1;
                accounts.add(account);
                issue(account, resp);
                break;
            case "login":
                account = existing(call.getString("account"));
                checkPassword(account, call.getString("password"));
                issue(account, resp);
                break;
            case "updateAccessToken":
                account = signedUser(call.request, true);
                account.token = newToken();
                account.tokenExpire = expiry(accessSeconds);
                resp.put("token", account.token);
                resp.put("tokenExpire", format(account.tokenExpire));
                resp.put("refreshTokenExpire", format(account.refreshTokenExpire));
                break;
            case "loginWithOpenId":
                account = findOpenId(call.getString("provider"), call.getString("openId"));
                if (account == null) {
                    account = new Account();
                    account.userId = accounts.size() + 1;
                    account.openIds.put(call.getString("provider"), call.getString("openId"));
                    accounts.add(account);
                }
                issue(account, resp);
                break;
            case "bindWithOpenId":
                account = signedUser(call.request, false);
                Account owner = findOpenId(call.getString("provider"), call.getString("openId"));
                if (owner != null && owner != account) {
                    throw new CloudException(OPEN_ID_TAKEN, "open id bound to another account");
                }
                account.openIds.put(call.getString("provider"), call.getString("openId"));
                break;
            case "listAllOpenIds":
                for (Map.Entry<String, String> openId : signedUser(call.request, false).openIds.entrySet()) {
                    resp.add("openIds", new ACObject().put("openId", openId.getValue()).put("provider", openId.getKey()));
                }
                break;
            case "bindWithAccount":
                setAccount(signedUser(call.request, false), call);
                break;
            case "changePhone":
            case "changeEmail":
                account = signedUser(call.request, false);
                checkPassword(account, call.getString("password"));
                String field = call.getName().equals("changePhone") ? "phone" : "email";
                String value = call.getString(field);
                checkFree(value, account);
                useCode(call.getString("verifyCode"), value);
                if (field.equals("phone")) {
                    account.phone = value;
                } else {
                    account.email = value;
                }
                break;
            case "changeNickName":
                signedUser(call.request, false).nickName = call.getString("nickName");
                break;
            case "changePassword":
                account = signedUser(call.request, false);
                checkPassword(account, call.getString("old"));
                account.password = call.getString("new");
                issue(account, resp);
                break;
            case "resetPassword":
                account = existing(call.getString("account"));
                useCode(call.getString("verifyCode"), call.getString("account"));
                account.password = call.getString("password");
                issue(account, resp);
                break;
            case "setUserProfile":
                // merged: the app sets one field at a time and reads all of them back
                account = signedUser(call.request, false);
                ACObject profile = call.getACObject("userProfile");
                for (String key : profile.getKeys()) {
                    account.profile.put(key, profile.get(key));
                }
                break;
            case "getUserProfile":
                resp.put("userProfile", signedUser(call.request, false).profile);
                break;
            default:
                throw new CloudException(NO_SUCH_METHOD, "no such method: " + call.getName());
        }
    }

    /**
     * The account whose token signed the request: the access token, or the refresh token for a
     * refresh. An unsigned request, a wrong signature, an expired token or signature is 3515.
     */
    synchronized Account signedUser(CloudServer.Request request, boolean refresh) throws CloudException {
        String timestamp = request.header("X-Zc-Timestamp");
        String timeout = request.header("X-Zc-Timeout");
        String nonce = request.header("X-Zc-Nonce");
        String signature = request.header("X-Zc-User-Signature");
        long now = System.currentTimeMillis();
        for (Account account : accounts) {
            if (String.valueOf(account.userId).equals(request.header("X-Zc-User-Id"))
                    && timestamp != null && timeout != null && nonce != null && signature != null) {
                String token = refresh ? account.refreshToken : account.token;
                long expire = refresh ? account.refreshTokenExpire : account.tokenExpire;
                if (token != null && expire > now
                        && (Long.parseLong(timestamp) + Long.parseLong(timeout)) * 1000 >= now
                        && signature.equals(hmac(token, timestamp + timeout + nonce))) {
                    return account;
                }
            }
        }
        throw new CloudException(INVALID_TOKEN, "invalid access token");
    }

    /** Fills email, phone, password and nick name from a register or bindWithAccount call. */
    private void setAccount(Account account, Call call) throws CloudException {
        String email = call.getString("email");
        String phone = call.getString("phone");
        checkFree(email, account);
        checkFree(phone, account);
        useCode(call.getString("verifyCode"), email, phone);
        account.email = email.length() > 0 ? email : account.email;
        account.phone = phone.length() > 0 ? phone : account.phone;
        account.password = call.getString("password");
        if (call.getString("nickName").length() > 0) {
            account.nickName = call.getString("nickName");
        }
    }

    private Account find(String name) {
        for (Account account : accounts) {
            if (name.length() > 0 && (name.equals(account.email) || name.equals(account.phone))) {
                return account;
            }
        }
        return null;
    }

    synchronized Account existing(String name) throws CloudException {
        Account account = find(name);
        if (account == null) {
            throw new CloudException(NO_SUCH_ACCOUNT, "account does not exist");
        }
        return account;
    }

    synchronized Account account(long userId) {
        return accounts.get((int) userId - 1);
    }

    private Account findOpenId(String provider, String openId) {
        for (Account account : accounts) {
            if (openId.equals(account.openIds.get(provider))) {
                return account;
            }
        }
        return null;
    }

    private void checkFree(String name, Account self) throws CloudException {
        Account other = find(name);
        if (other != null && other != self) {
            throw new CloudException(ACCOUNT_EXISTS, "account already exists");
        }
    }

    private static void checkPassword(Account account, String password) throws CloudException {
        if (!account.password.equals(password)) {
            throw new CloudException(WRONG_PASSWORD, "wrong password");
        }
    }

    /** Takes up the code issued to one of the names, or fails. */
    private void useCode(String code, String... names) throws CloudException {
        for (String name : names) {
            if (name.length() > 0 && code.equals(verifyCodes.get(name))) {
                verifyCodes.remove(name);
                return;
            }
        }
        throw new CloudException(WRONG_VERIFY_CODE, "invalid verify code");
    }

    /** A fresh token pair; the reply carries the session the SDK stores. */
    private void issue(Account account, ACMsg resp) {
        account.token = newToken();
        account.refreshToken = newToken();
        account.tokenExpire = expiry(accessSeconds);
        account.refreshTokenExpire = expiry(refreshSeconds);
        resp.put("userId", account.userId);
        resp.put("token", account.token);
        resp.put("tokenExpire", format(account.tokenExpire));
        resp.put("refreshToken", account.refreshToken);
        resp.put("refreshTokenExpire", format(account.refreshTokenExpire));
        resp.put("nickName", account.nickName);
    }

    private String newToken() {
        return new BigInteger(128, random).toString(16);
    }

    /** Whole seconds, as the reply's date text carries them. */
    private static long expiry(long seconds) {
        return (System.currentTimeMillis() / 1000 + seconds) * 1000;
    }

    static String format(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            return String.format("%064x", new BigInteger(1, mac.doFinal(data.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
