/*
 * Serves JSON on a loopback HttpServer under one path prefix; each request's body is read and
 * handled while holding the class lock, so the maps of codes, accounts and sessions change one
 * request at a time, and the reply is written after the lock is released. handle dispatches on
 * "METHOD path": the code, refresh and plans routes need no session, unknown routes get 404, and
 * the remaining routes look up the bearer token in sessions and answer 401 without a match. Code
 * requests are limited to one per phone every 60 seconds. A correct code binds the account to the
 * sending device, refusing with 409 when another device holds it unless confirm_replace is true,
 * and swaps any earlier session of that phone for a new random token.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the account server behind AuthApi.BASE (sign-in, licence and billing), which
 * cannot be had here. It keeps OTP codes, accounts and sessions in memory and prints each login
 * code on this console in place of the SMS. It holds no signing key: its tokens never verify in
 * the app, token/refresh always refuses (403) and checkout always answers unpaid.
 * Run from the project root: java stubs/AccountServer.java PORT [PLANS_JSON]
 */
public class AccountServer {
    static final String PREFIX = "/wp-json/panel/v1";
    static final Pattern PHONE = Pattern.compile("^09\\d{9}$");
    static final long COOLDOWN_SECONDS = 60;
    static final long CODE_TTL_SECONDS = 300;
    static final int MAX_ATTEMPTS = 5;
    static final int DEVICE_LIMIT = 1;
    static final SecureRandom RANDOM = new SecureRandom();

    record Reply(int status, String json) {}

    static final class Otp {
        String code;
        long sentAt;
        int attempts;
    }

    static final class Account {
        String device;
        int freeSent;
    }

    static final Map<String, Otp> otps = new HashMap<>();
    static final Map<String, Account> accounts = new HashMap<>();
    /** Session token to account phone. */
    static final Map<String, String> sessions = new HashMap<>();
    static Path plans;

    public static void main(String[] args) throws IOException {
        plans = Path.of(args.length > 1 ? args[1] : "stubs/plans.json");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext(PREFIX, exchange -> {
            Reply reply;
            synchronized (AccountServer.class) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
                reply = handle(exchange.getRequestMethod() + " " + path, body, bearer(exchange));
            }
            send(exchange, reply);
        });
        server.start();
        System.out.println("Account stand-in listening on http://127.0.0.1:" + args[0] + PREFIX);
    }

    static Reply handle(String route, String body, String token) throws IOException {
        long now = System.currentTimeMillis() / 1000L;
        switch (route) {
            case "POST /auth/otp/request": return requestOtp(field(body, "phone"), now);
            case "POST /auth/otp/verify": return verifyOtp(body, now);
            case "POST /auth/token/refresh": return error(403, "refresh_refused", "This stand-in issues no licences");
            case "GET /plans": return new Reply(200, "{\"plans\":" + Files.readString(plans) + "}");
            default: break;
        }
        String phone = sessions.get(token);
        boolean known = route.equals("GET /subscription/status") || route.equals("POST /subscription/checkout")
                || route.startsWith("DELETE /devices/");
        if (!known) return error(404, "rest_no_route", "No route for " + route);
        if (phone == null) return error(401, "invalid_token", "Log in again");
        Account account = accounts.get(phone);
        if (route.equals("GET /subscription/status")) {
            return new Reply(200, "{\"phone\":" + quote(phone) + ",\"plan\":\"free\",\"device_id\":"
                    + quote(account.device) + ",\"free_sent\":" + account.freeSent + "}");
        }
        if (route.equals("POST /subscription/checkout")) {
            return new Reply(402, "{\"code\":\"unpaid\",\"message\":\"The payment was not completed\","
                    + "\"data\":{\"plan\":" + quote(field(body, "plan")) + ",\"paid\":false}}");
        }
        String device = route.substring("DELETE /devices/".length());
        if (!device.equals(account.device)) return error(404, "device_not_found", "No such device on this account");
        account.device = null;
        sessions.values().removeIf(phone::equals);
        return new Reply(200, "{\"ok\":true}");
    }

    static Reply requestOtp(String phone, long now) {
        if (phone == null || !PHONE.matcher(phone).matches()) return error(400, "invalid_phone", "Invalid mobile number");
        Otp last = otps.get(phone);
        if (last != null && now - last.sentAt < COOLDOWN_SECONDS) {
            return new Reply(429, "{\"code\":\"cooldown\",\"message\":\"A code was sent already\","
                    + "\"data\":{\"retry_after\":" + (COOLDOWN_SECONDS - (now - last.sentAt)) + "}}");
        }
        Otp otp = new Otp();
        otp.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        otp.sentAt = now;
        otps.put(phone, otp);
        System.out.println("SMS to " + phone + ": login code " + otp.code);
        return new Reply(200, "{\"ok\":true,\"data\":{\"retry_after\":" + COOLDOWN_SECONDS + "}}");
    }

    /** The code stays valid through a device_limit answer, so the takeover can verify it again. */
    static Reply verifyOtp(String body, long now) {
        String phone = field(body, "phone");
        String device = field(body, "device_id");
        Otp otp = otps.get(phone);
        if (otp == null) return error(400, "code_no_code", "Request a code first");
        if (now - otp.sentAt > CODE_TTL_SECONDS) {
            otps.remove(phone);
            return error(400, "code_expired", "The code has expired");
        }
        if (otp.attempts >= MAX_ATTEMPTS) return error(429, "code_too_many", "Too many wrong codes");
        if (!otp.code.equals(field(body, "code"))) {
            otp.attempts++;
            return error(400, "code_wrong", "Wrong code");
        }
        Account account = accounts.computeIfAbsent(phone, p -> new Account());
        if (account.device != null && !account.device.equals(device) && !"true".equals(field(body, "confirm_replace"))) {
            return new Reply(409, "{\"code\":\"device_limit\",\"message\":\"The account is in use on another device\","
                    + "\"data\":{\"limit\":" + DEVICE_LIMIT + "}}");
        }
        otps.remove(phone);
        sessions.values().removeIf(phone::equals);
        account.device = device;
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        sessions.put(token, phone);
        return new Reply(200, "{\"token\":" + quote(token) + ",\"public_key\":\"\",\"free_sent\":" + account.freeSent + "}");
    }

    static Reply error(int status, String code, String message) {
        return new Reply(status, "{\"code\":" + quote(code) + ",\"message\":" + quote(message)
                + ",\"data\":{\"status\":" + status + "}}");
    }

    /** A top-level value of a flat JSON object: a string's text, or a literal such as true or 5. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))")
                .matcher(json);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1) : ("null".equals(m.group(2)) ? null : m.group(2));
    }

    static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    static void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] bytes = reply.json().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
