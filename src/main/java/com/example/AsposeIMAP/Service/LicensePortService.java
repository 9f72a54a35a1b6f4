package com.example.AsposeIMAP.Service;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LicensePortService {

    @Value("${app.tool.name}")
    private String toolName;

    public LicensePortService() {
    }

    /**
     * Lets code running outside Spring set the tool name, which getPort requires.
     */
    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public int getPort() {
        if (toolName == null || toolName.isEmpty()) {
            throw new RuntimeException(
                    "toolName is not set. If using outside of Spring context, call setToolName() first.");
        }

        try {
            // The port file may be in the variant folder or in the root temp folder;
            // both locations are checked.
            String portDir = System.getProperty("app.port.dir", null);

            final Path variantPortFile;
            final Path rootPortFile;

            if (portDir != null) {
                // Explicit port directory given: only that location is checked
                variantPortFile = Paths.get(portDir, "MyAspNetApp", "port.txt");
                rootPortFile = variantPortFile;
            } else {
                // No port directory: check the TEMP-based folder and the java.io.tmpdir fallback
                String sysTmp = System.getenv().getOrDefault("TEMP",
                        System.getenv().getOrDefault("TMP", System.getProperty("java.io.tmpdir")));
                variantPortFile = Paths.get(sysTmp, toolName, "MyAspNetApp", "port.txt");
                rootPortFile = Paths.get(System.getProperty("java.io.tmpdir"), toolName, "MyAspNetApp", "port.txt");
            }

            // Only the first location's directory is created.
            Files.createDirectories(variantPortFile.getParent());

            System.out.println("Checking for license port file at:");
            System.out.println("1. " + variantPortFile.toAbsolutePath());
            System.out.println("2. " + rootPortFile.toAbsolutePath());

            Path portFile = null;

            int activePort = -1;
            for (int i = 0; i < 120; i++) // 120 × 500 ms = 60 seconds max
            {
                Path candidate = null;
                // The first location wins whenever its file exists; the second is read only when
                // the first is absent.
                if (Files.exists(variantPortFile))
                    candidate = variantPortFile;
                else if (Files.exists(rootPortFile))
                    candidate = rootPortFile;

                if (candidate != null) {
                    try {
                        // An unreadable file or a value that is not a number is ignored and read
                        // again on the next round; the file stays in place.
                        String portStr = Files.readString(candidate).trim();
                        int parsedPort = Integer.parseInt(portStr);

                        if (isPortAlive(parsedPort)) {
                            portFile = candidate;
                            activePort = parsedPort;
                            break;
                        } else {
                            // file exists but port is dead
                            try {
                                // The stale file is removed so later rounds can find the other
                                // location or a newly written file.
                                Files.deleteIfExists(candidate);
                                System.out.println("Deleted stale license port file (inactive port " + parsedPort
                                        + "): " + candidate);
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Reports progress every 10 rounds; i / 2 gives elapsed seconds at 500 ms per
                // round, so i = 20 prints 10s.
                if (i % 10 == 0 && i > 0)
                    System.out.println("Still waiting for license API to start... (" + (i / 2) + "s)");
                Thread.sleep(500);
            }

            if (portFile == null || activePort == -1) {
                throw new RuntimeException(
                        "License API is not running. Port file not found or port is not accepting connections after 60 seconds.");
            }

            System.out
                    .println("License port file found at: " + portFile.toAbsolutePath() + " (Port: " + activePort + ")");

            return activePort;
        } catch (Exception e) {
            // Every failure, including the "not running" exception above, is rewrapped with the
            // original as its cause.
            throw new RuntimeException("Failed to read license port", e);
        }
    }

    private boolean isPortAlive(int port) {
        try (Socket socket = new Socket()) {
            // Success only means something accepted a TCP connection within 500 ms; nothing here
            // checks what is listening.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
