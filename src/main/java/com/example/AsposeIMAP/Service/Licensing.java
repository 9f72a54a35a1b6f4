/*
 * Fetches and caches license state from a licensing HTTP service on the loopback address at the
 * port that LicensePortService reports. It covers tool status, module status, per-item count
 * limits, license file and key activation, and subscription requests. Every call builds its URL
 * from getBaseUrl(), which probes IPv4 and then IPv6 on first use and keeps the chosen host for
 * the life of the bean. A bearer token from AuthService is attached when one is present.
 * countLimit calls tool_status first, whose result is cached per machine id for one minute.
 * Failures are logged and turned into fallback values (DEMO, FAILED, NOT_SUBSCRIBED, null or
 * false) instead of being thrown.
 */
package com.example.AsposeIMAP.Service;

import com.example.AsposeIMAP.Model.CountLimitStatus;
import com.example.AsposeIMAP.Model.LicenseStatus;
import com.example.AsposeIMAP.Model.ModuleStatus;
import com.example.AsposeIMAP.Model.PricingType;
import com.example.AsposeIMAP.Model.SubscriptionRequestModel;
import com.example.AsposeIMAP.Utils.MachineIdUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Service
public class Licensing {
    @Autowired
    LicensePortService portService;

    @Value("${app.tool.id}")
    private int toolId;

    @Value("${app.tool.module.id}")
    private int moduleId;

    @Value("${app.tool.name}")
    private String toolName;

    private String workingHost = "127.0.0.1";
    private boolean hostVerified = false;

    private String getBaseUrl() {
        if (!hostVerified) verifyHost();
        return "http://" + workingHost + ":" + portService.getPort() + "/Licences/Tools/";
    }

    /**
     * Any HTTP reply from the IPv4 health URL, even an error status, proves the service listens on
     * IPv4. Only a failure with no HTTP reply at all moves the choice to IPv6.
     */
    private void verifyHost() {
        int port = portService.getPort();
        String ipv4 = "127.0.0.1";
        String ipv6 = "[::1]";

        try {
            // Quick check for IPv4
            restTemplate.getForObject("http://" + ipv4 + ":" + port + "/Licences/Tools/health", String.class);
            workingHost = ipv4;
            hostVerified = true;
        } catch (HttpStatusCodeException e) {
            // If we get ANY response (even 404 or 401), the server is running at this host
            workingHost = ipv4;
            hostVerified = true;
        } catch (Exception e) {
            System.err.println("[LICENSING] IPv4 loopback failed, checking IPv6 support: " + e.getMessage());

            // If IPv4 failed, use IPv6 loopback when the system supports it
            if (isIPv6Supported()) {
                workingHost = ipv6;
            } else {
                workingHost = ipv4; // Fallback
            }
            // Set even on fallback, so a failed probe is never repeated; later calls keep whatever
            // host was chosen here.
            hostVerified = true;
        }
    }

    /**
     * Checks the interface named "lo" and then "loopback" for any IPv6 address. If neither
     * interface exists, the answer rests on whether "::1" can be turned into an address. Any
     * exception counts as no IPv6 support.
     */
    private boolean isIPv6Supported() {
        try {
            // Try to find the loopback interface and check for IPv6 addresses
            NetworkInterface ni = NetworkInterface.getByName("lo");
            if (ni == null)
                ni = NetworkInterface.getByName("loopback");

            if (ni != null) {
                return ni.getInterfaceAddresses().stream()
                        .anyMatch(addr -> addr.getAddress() instanceof Inet6Address);
            }

            // Fallback: Just try to resolve ::1
            InetAddress.getByName("::1");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Constructor-injected, unlike the field-injected port service. The RestTemplate serves both
     * the host probe and every licensing call.
     */
    private final RestTemplate restTemplate;
    private final AuthService authService;

    public Licensing(RestTemplate restTemplate, AuthService authService) {
        this.restTemplate = restTemplate;
        this.authService = authService;
    }

    // Cache for tool status
    // Key: Machine ID, Value: LicenseStatus
    private final ConcurrentHashMap<String, LicenseStatus> cachedStatuses = new ConcurrentHashMap<>();
    /**
     * Paired with cachedStatuses by machine id; an entry is fresh while less than
     * CACHE_DURATION_MS has passed since it was stored.
     */
    private final ConcurrentHashMap<String, Long> lastFetchTimes = new ConcurrentHashMap<>();
    private static final long CACHE_DURATION_MS = 60000; // 1 minute cache

    /**
     * Returns the cached status when it is fresh. For example, a status stored at 1,000,000 ms is
     * reused at 1,059,999 ms but fetched again at 1,060,000 ms. Otherwise it asks the service and
     * caches the parsed status. On any error it returns DEMO along with the exception message.
     * Errors are not cached, so the next call tries the service again.
     */
    public LicenseResponse tool_status() {
        try {
            String machineId = MachineIdUtils.getMachineId();
            long currentTime = System.currentTimeMillis();

            // Check cache first
            if (cachedStatuses.containsKey(machineId)) {
                Long lastFetchTime = lastFetchTimes.get(machineId);
                // A status entry with no matching time, or a stale time, falls through to a fresh
                // request.
                if (lastFetchTime != null && (currentTime - lastFetchTime) < CACHE_DURATION_MS) {
                    return new LicenseResponse(cachedStatuses.get(machineId), null);
                }
            }

            // For tool id 7 and name "Tool" this requests ".../Licences/Tools/7/Tool/Days/15".
            String url = getBaseUrl() + toolId + "/" + toolName + "/Days/15";
            HttpHeaders headers = new HttpHeaders();
            String token = authService.getToken();
            if (token != null) {
                headers.setBearerAuth(token);
            }
            HttpEntity<String> entity = new HttpEntity<>(headers);

            System.out.println("[API CALL] Fetching tool status for Machine: " + machineId);
            String statusValue = restTemplate.exchange(url, HttpMethod.GET, entity, String.class).getBody();
            System.out.println("[API RESPONSE] Tool status value: " + statusValue);

            LicenseStatus status = LicenseStatus.fromString(statusValue);

            // Update cache
            cachedStatuses.put(machineId, status);
            lastFetchTimes.put(machineId, currentTime);

            return new LicenseResponse(status, null);
        } catch (Exception e) {
            System.err.println("[API ERROR] Tool API failed: " + e.getMessage());
            return new LicenseResponse(LicenseStatus.DEMO, e.getMessage());
        }
    }

    /**
     * Validates if the count limit is reached for the given user email.
     *
     * @param itemEmail The email address to validate
     * @return CountLimitStatus returned by the licensing service, or FAILED
     */
    public CountLimitStatus countLimit(String itemEmail) {
        // First check tool status
        LicenseResponse response = tool_status();
        // A failed tool_status call also yields DEMO, so an unreachable service lets the count
        // check pass here without any further request.
        if (response.getStatus() == LicenseStatus.DEMO) {
            System.out.println("[LICENSING] Status is DEMO, bypassing count limit check.");
            return CountLimitStatus.SUCCESS;
        }

        // DEMO_EXPIRED denies the item outright, before the email is looked at or any request is
        // made.
        if (response.getStatus() == LicenseStatus.DEMO_EXPIRED) {
            System.out.println("[LICENSING] Status is DEMO, bypassing count limit check.");
            return CountLimitStatus.FAILED;
        }
        // Validate email before sending to API
        if (itemEmail == null || itemEmail.trim().isEmpty()) {
            System.out.println("[LICENSING] Item email is empty, skipping count limit check.");
            return CountLimitStatus.FAILED;
        }

        MachineIdUtils.getMachineId();

        // Sanitize and trim the email
        String itemToUse = itemEmail.trim();

        // URL: ../Tools/{toolId}/{toolName}/Modules/{moduleId}/{toolName}/itemId/{item}
        String url = getBaseUrl() + toolId + "/" + toolName + "/Modules/" + moduleId + "/" + toolName + "/itemId/" + itemToUse;

        HttpHeaders headers = new HttpHeaders();
        String token = authService.getToken();
        if (token != null) {
            headers.setBearerAuth(token);
        }

        HttpEntity<String> entity = new HttpEntity<>(headers);

        // Any failure of the request or of parsing the reply maps to FAILED, the same result as a
        // refused item.
        try {
            System.out.println("Fetching count limit: " + url);
            ResponseEntity<String> apiResponse = restTemplate.exchange(
                    url, HttpMethod.GET, entity, String.class);

            String statusStr = apiResponse.getBody();
            return CountLimitStatus.fromString(statusStr);

        } catch (Exception e) {
            System.err.println("[API ERROR] Count limit API failed: " + e.getMessage());
            return CountLimitStatus.FAILED;
        }
    }

    /**
     * Not cached: every call makes a request. Any error is reported as NOT_SUBSCRIBED.
     */
    public ModuleStatus module_status() {
        String machineId = MachineIdUtils.getMachineId();
        System.out.println("Tool name : "+toolName);
        String url = getBaseUrl() + toolId + "/" + toolName + "/Modules/" + moduleId + "/"+toolName;

        String token = authService.getToken();
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.setBearerAuth(token);
        }
        HttpEntity<String> entity = new HttpEntity<>(headers);

        try {
            System.out.println("[API CALL] Fetching module status for Machine: " + machineId);
            String statusValue = restTemplate.exchange(url, HttpMethod.GET, entity, String.class).getBody();
            System.out.println("[API RESPONSE] Module status value: " + statusValue);

            ModuleStatus status = ModuleStatus.fromString(statusValue);
            System.out.println("Module status for Machine "+machineId+": "+status);
            return status;
        } catch (Exception e) {
            System.err.println("[API ERROR] Module API call failed for Machine " + machineId + ": " + e.getMessage());
            return ModuleStatus.NOT_SUBSCRIBED;
        }
    }

    /**
     * Activates a license using a physical file path via POST.
     *
     * @param path The full local path to the .lic file.
     * @return A Map containing the status (SUCCESS, ALREADY_ACTIVATED, FAILED) and error message if any.
     */
    public Map<String, Object> activateLicense(String path) {
        Map<String, Object> result = new HashMap<>();
        try {
            System.out.println("Tool name : " + toolName);
            String url = getBaseUrl() + toolId + "/" + toolName + "/ActivateLicense";

            String token = authService.getToken();
            HttpHeaders headers = new HttpHeaders();
            if (token != null) {
                headers.setBearerAuth(token);
            }
            // The license file path is sent as a JSON body
            Map<String, String> body = new HashMap<>();
            body.put("LicensePath", path);

            HttpEntity<Map<String, String>> entity = new HttpEntity<>(body, headers);

            System.out.println("[API CALL] Activating license with path: " + path);
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);

            System.out.println("[API RESPONSE] Activate license status: " + response.getStatusCode() + ", Body: " + response.getBody());

            // A 2xx body of "false", ignoring case and surrounding whitespace, means the license
            // was already active. Any other 2xx body, including an empty one, counts as SUCCESS.
            // With RestTemplate's default error handler, 4xx and 5xx replies throw and end in the
            // catch block, which also records the error text.
            if (response.getStatusCode().is2xxSuccessful()) {
                String respBody = response.getBody();
                if (respBody != null && "false".equalsIgnoreCase(respBody.trim())) {
                    result.put("status", "ALREADY_ACTIVATED");
                } else {
                    result.put("status", "SUCCESS");
                }
            } else {
                result.put("status", "FAILED");
            }
        } catch (Exception e) {
            System.err.println("[API ERROR] Activate license failed: " + e.getMessage());
            result.put("status", "FAILED");
            result.put("error", e.getMessage());
        }
        return result;
    }

    /**
     * Generates a subscription request through the licensing service.
     */
    public String generateSubscriptionRequest(SubscriptionRequestModel requestModel) {
        try {
            if (requestModel == null) requestModel = new SubscriptionRequestModel();

            // Fill in defaults for missing request properties
            System.out.println("Tool name : "+toolName);
            // A module index of 0 is treated as unset and replaced by the configured module id. A
            // null model name becomes the tool name, and a null pricing type becomes ACCOUNT.
            // These defaults are written into the caller's object.
            if (requestModel.getModuleIndex() == 0) {
                requestModel.setModuleIndex(this.moduleId);
            }
            if (requestModel.getModelName() == null) {
                requestModel.setModelName(this.toolName);
            }
            if (requestModel.getPricingType() == null) {
                requestModel.setPricingType(PricingType.ACCOUNT);
            }

            // The service receives a JSON array holding this single request.
            List<SubscriptionRequestModel> requestList = List.of(requestModel);

            String url = getBaseUrl() + toolId + "/" + toolName + "/GenerateSubscriptionRequest";
            System.out.println("generate url:"+url);
            String token = authService.getToken();
            HttpHeaders headers = new HttpHeaders();
            if (token != null) headers.setBearerAuth(token);

            HttpEntity<List<SubscriptionRequestModel>> entity = new HttpEntity<>(requestList, headers);

            System.out.println("[API CALL] Generating subscription request at: " + url);
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
            return response.getBody();
        } catch (Exception e) {
            System.err.println("[API ERROR] Generate subscription request failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Validates and activates an online license key.
     */
    public boolean activateOnlineLicenseKey(String licenseKey) {
        try {

            System.out.println("Tool name : "+toolName);
            String url = getBaseUrl() + toolId + "/" + toolName + "/ActivateLicenseKey";
            String token = authService.getToken();
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            if (token != null) headers.setBearerAuth(token);

            Map<String, Object> body = new HashMap<>();
            body.put("LicenseKey", licenseKey);
            body.put("ModuleId", moduleId);

            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(body, headers);

            System.out.println("[API CALL] Activating online license key");
            ResponseEntity<Boolean> response = restTemplate.exchange(
                    url, HttpMethod.POST, entity, Boolean.class
            );

            System.out.println("[API RESPONSE] Status: " + response.getStatusCode());
            return response.getStatusCode().is2xxSuccessful() && Boolean.TRUE.equals(response.getBody());
        } catch (HttpClientErrorException ex) {
            System.err.println("[API ERROR] " + ex.getResponseBodyAsString());
            return false;
        } catch (Exception e) {
            System.err.println("[API ERROR] Activate license key failed: " + e.getMessage());
            return false;
        }
    }
}
