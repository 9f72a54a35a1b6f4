/*
 * Caches a token obtained by posting fixed credentials to a local licensing service at
 * /auth/login, on the port supplied by LicensePortService. getToken is synchronized, so concurrent
 * callers share the cached token and at most one login runs at a time. A failed login leaves the
 * previous token, or null, in place.
 */
package com.example.AsposeIMAP.Service;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Service
public class AuthService {

    private static final Logger log = LoggerFactory.getLogger(AuthService.class);

    @Autowired
    LicensePortService licensePortService;
    @Autowired
    private RestTemplate restTemplate;

    private String token;
    private long lastFetchTime = 0;

    /**
     * 25 minutes in milliseconds: 25 * 60 * 1000 = 1,500,000.
     */
    private static final long REFRESH_THRESHOLD_MS = 25 * 60 * 1000; 

    /**
     * Main entry point: Gets the cached token or refreshes it if expired.
     */
    public synchronized String getToken() {
        long currentTime = System.currentTimeMillis();
        // A failed login does not move lastFetchTime, so a missing or expired token triggers
        // another attempt on every call until one succeeds. The value returned may still be null
        // or the stale token.
        if (token == null || (currentTime - lastFetchTime) > REFRESH_THRESHOLD_MS) {
            login();
        }
        return token;
    }


    private void login() {
        int licensePort = licensePortService.getPort();
        LoginResult result = tryLogin("127.0.0.1", licensePort);
        if (!result.reachable && isIPv6Supported()) {
            log.warn("[AUTH] 127.0.0.1 unreachable, trying IPv6 loopback [::1]");
            tryLogin("[::1]", licensePort);
        }
    }

    /**
     * success means a token was stored; reachable means the server answered, even if it answered
     * with an error status.
     */
    private static class LoginResult {
        boolean success = false;
        boolean reachable = false;
    }

    private LoginResult tryLogin(String host, int port) {
        LoginResult result = new LoginResult();
        String url = "http://" + host + ":" + port + "/auth/login";

        Map<String, String> body = new HashMap<>();
        body.put("Username", "admin");
        body.put("Password", "PASSWORD_PLACEHOLDER");

        try {
            log.info("[AUTH] Attempting login: {}", url);
            // The response is read as a raw Map, and the token is taken from the first present key
            // among token, Token and accessToken.
            Map<String, Object> response = restTemplate.postForObject(url, body, Map.class);
            result.reachable = true;

            if (response != null) {
                log.info("[AUTH] Login response keys: {}", response.keySet());
                String newToken = null;
                if (response.containsKey("token")) newToken = (String) response.get("token");
                else if (response.containsKey("Token")) newToken = (String) response.get("Token");
                else if (response.containsKey("accessToken")) newToken = (String) response.get("accessToken");

                // A response without any of those keys, or with a null value, still counts as
                // reachable but leaves the cached token and timestamp unchanged.
                if (newToken != null) {
                    this.token = newToken;
                    this.lastFetchTime = System.currentTimeMillis();
                    log.info("[AUTH] Token received successfully from {}", host);
                    result.success = true;
                }
            }
        } catch (HttpStatusCodeException e) {
            log.error("[AUTH ERROR] Login failed for {} with status {}: {}", host, e.getStatusCode(), e.getMessage());
            result.reachable = true;
        } catch (Exception e) {
            // This also catches a ClassCastException from a non-string token value, which resets
            // reachable to false even though the server replied.
            log.error("[AUTH ERROR] Connection failed for {}: {}", host, e.getMessage());
            result.reachable = false;
        }
        return result;
    }

    /**
     * ::1 is a literal address, so getByName parses it without a name lookup. The method returns
     * false only if that parsing throws.
     */
    private boolean isIPv6Supported() {
        try {
            InetAddress.getByName("::1");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
