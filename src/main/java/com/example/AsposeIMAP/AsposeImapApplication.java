/*
 * Starts the Spring Boot application after trying to activate the Aspose.Email and Aspose.Words
 * licenses. Before Spring starts, main reads a tool name from application.properties and asks the
 * port service for the local license API's port. It then fetches the license from that port and
 * applies it to both libraries. A failed activation or any exception during discovery is only
 * logged, and the application starts either way. Async execution is enabled for the context, and
 * the app runs non-headless so that AWT windows can open.
 */
package com.example.AsposeIMAP;

import com.aspose.email.License;
import com.example.AsposeIMAP.Service.LicensePortService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@SpringBootApplication
public class AsposeImapApplication {
    /**
     * Logs activation results. Several messages also go straight to standard output or standard
     * error.
     */
    private static final Logger log = LoggerFactory.getLogger(AsposeImapApplication.class);

    /**
     * Everything before the builder call runs without Spring, so the port service is built with
     * new rather than taken from the application context.
     */
    public static void main(String[] args) {
        // 1. Load Tool Name from Properties
        String defaultToolName = "Contoso Imap Backup";
        try {
            Properties props = new Properties();
            // The properties file is read straight from the classpath because Spring's environment
            // does not exist yet. A missing file leaves the default name in place.
            try (InputStream is = AsposeImapApplication.class.getClassLoader().getResourceAsStream("application.properties")) {
                if (is != null) {
                    props.load(is);
                    // app.tool.name overrides the default only when the key is present.
                    defaultToolName = props.getProperty("app.tool.name", defaultToolName);
                }
            }
            
            // Obtain License Port via LicensePortService
            LicensePortService portService = new LicensePortService();
            // The tool name is set on the service before the port is requested.
            portService.setToolName(defaultToolName);
            int licensePort = portService.getPort();
            System.out.println("License API is running on port: " + licensePort);

            // Activate licenses
            StringBuilder error = new StringBuilder();
            // error gathers the messages from every failed step. It is only logged and is never
            // thrown.
            boolean isActivated = activateAsposeLicenses(licensePort, error);
            if (isActivated) {
                log.info("Aspose Email & Words licenses activated successfully.");
            } else {
                log.warn("Aspose licenses activation warning: {}", error);
            }

        } catch (Exception e) {
            // Catches failures from property loading and port lookup. activateAsposeLicenses
            // catches its own exceptions and reports through its return value instead.
            System.err.println("Warning: Licensing API port discovery failed (might not be running yet): " + e.getMessage());
        }

        // headless(false) keeps AWT usable, which the folder picker and the Desktop calls depend
        // on.
        new SpringApplicationBuilder(AsposeImapApplication.class)
                .headless(false)
                .run(args);
    }

    /**
     * Synchronously fetches Aspose license XML from given port's /aspose/lic endpoint
     * and activates it for both Aspose.Email and Aspose.Words APIs.
     * 
     * @param licensePort The port on which the licensing API is listening
     * @param error StringBuilder to collect any error messages
     * @return true if both activations were successful, false otherwise
     */
    public static boolean activateAsposeLicenses(int licensePort, StringBuilder error) {
        // Stays empty until a response passes every check. The activation step below is reached
        // only if the fetch block did not return false.
        String license = "";
        
        // 1. Synchronously fetch license XML from the API
        try {
            // The 5-second connect timeout bounds opening the connection. The 10-second request
            // timeout set below bounds waiting for the response.
            HttpClient httpClient = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .build();

            // The license API is contacted on the loopback interface only.
            String host = "127.0.0.1";
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create("http://" + host + ":" + licensePort + "/aspose/lic"))
                    .header("Accept", "*/*")
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();

            HttpResponse<String> response;
            try {
                response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            } catch (ConnectException ce) {
                // Try localhost as fallback
                request = HttpRequest.newBuilder()
                        .uri(URI.create("http://localhost:" + licensePort + "/aspose/lic"))
                        .header("Accept", "*/*")
                        .timeout(Duration.ofSeconds(10))
                        .GET()
                        .build();
                response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            }

            System.out.println("License API response code: " + response.statusCode());

            // Any status outside 200–299 fails, and both the code and the body are appended to
            // error.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                String msg = "License API returned HTTP " + response.statusCode() + ": " + response.body();
                System.err.println(msg);
                if (error != null) error.append(msg);
                return false;
            }

            license = response.body();
            // A body made only of whitespace counts as empty.
            if (license == null || license.trim().isEmpty()) {
                String msg = "License API returned empty license body.";
                System.err.println(msg);
                if (error != null) error.append(msg);
                return false;
            }

            license = license.trim();

            // Handle JSON-wrapped license string
            if (license.startsWith("\"") && license.endsWith("\"") && license.length() > 2) {
                // A body that arrives as a JSON string literal is unwrapped: the outer quotes are
                // dropped and escaped quotes and newline escapes become real characters. The
                // length check above 2 skips a bare pair of quotes. The \r\n escape is replaced
                // before \n, so it becomes CRLF instead of a stray backslash-r followed by a
                // newline.
                license = license.substring(1, license.length() - 1)
                        .replace("\\\"", "\"")
                        .replace("\\r\\n", "\r\n")
                        .replace("\\n", "\n")
                        .trim();
            }

            // Try JSON object parse ({"license": "..."})
            if (license.startsWith("{") && license.contains("\"license\"")) {
                // Parsing is attempted only when the text looks like an object and mentions a
                // license key. On a parse error the text is kept as is. Since it still starts with
                // '{', the Base64 attempt fails and the XML check below rejects it.
                try {
                    JsonNode node = new ObjectMapper()
                            .readTree(license);
                    if (node.has("license")) {
                        // If license holds a non-text node such as an object, asText gives an
                        // empty string. That empty string skips Base64 and fails the XML check
                        // with an empty preview.
                        license = node.get("license").asText().trim();
                    }
                } catch (Exception ex) {
                    log.warn("Failed to parse license JSON: {}", ex.getMessage());
                }
            }

            // Try Base64 decode if not XML yet
            if (!license.startsWith("<") && !license.isEmpty()) {
                try {
                    // Base64 is tried only on non-empty text that is not yet XML. The decoded text
                    // replaces the license only if it also begins with '<', otherwise the original
                    // stays. Invalid Base64 throws IllegalArgumentException, which is ignored.
                    byte[] decoded = Base64.getDecoder().decode(license);
                    String decodedStr = new String(decoded, StandardCharsets.UTF_8).trim();
                    if (decodedStr.startsWith("<")) {
                        license = decodedStr;
                    }
                } catch (Exception ignored) {
                    // Not base64
                }
            }

            // This final gate checks only the first character. Whether the XML is well formed is
            // left to the license setters.
            if (!license.startsWith("<")) {
                // The preview is cut to the first 100 characters so that a long body does not
                // flood the log.
                String msg = "Data at root level is not valid XML (preview: " + (license.length() > 100 ? license.substring(0, 100) : license) + ")";
                System.err.println(msg);
                if (error != null) error.append(msg);
                return false;
            }

        } catch (Exception e) {
            // An exception with no message falls back to its simple class name, so the report is
            // never blank.
            String detail = (e.getMessage() != null && !e.getMessage().isEmpty()) ? e.getMessage() : e.getClass().getSimpleName();
            String msg = "Failed to fetch Aspose license (port " + licensePort + "): " + detail;
            System.err.println(msg);
            if (error != null) error.append(msg);
            return false;
        }

        // 2. Activate licenses for both Aspose.Email and Aspose.Words APIs
        boolean emailSuccess = false;
        // The two activations are attempted independently, so a failed Email activation does not
        // stop the Words attempt.
        boolean wordsSuccess = false;

        // Aspose.Email
        try (InputStream emailStream = new ByteArrayInputStream(license.getBytes(StandardCharsets.UTF_8))) {
            // Each library gets a fresh stream over the same bytes because setLicense reads the
            // stream it is given.
            new License().setLicense(emailStream);
            log.info("Aspose.Email license activated successfully.");
            emailSuccess = true;
        } catch (Exception e) {
            String msg = "Aspose.Email license activation failed: " + e.getMessage();
            log.error(msg);
            // Messages end with "; " so that both failures can be reported together in one string.
            if (error != null) error.append(msg).append("; ");
        }

        // Aspose.Words
        try (InputStream wordsStream = new ByteArrayInputStream(license.getBytes(StandardCharsets.UTF_8))) {
            new com.aspose.words.License().setLicense(wordsStream);
            log.info("Aspose.Words license activated successfully.");
            wordsSuccess = true;
        } catch (Exception e) {
            String msg = "Aspose.Words license activation failed: " + e.getMessage();
            log.error(msg);
            if (error != null) error.append(msg).append("; ");
        }

        // Returns true only when both libraries accepted the license. For example, Email
        // succeeding and Words failing returns false with one message in error.
        return emailSuccess && wordsSuccess;
    }
}
