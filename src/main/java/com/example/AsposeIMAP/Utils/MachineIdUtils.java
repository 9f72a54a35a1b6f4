/*
 * Works out this machine's id on the first call and caches it in a static field for every later
 * call.
 */
package com.example.AsposeIMAP.Utils;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * One stable id for this machine: the system's machine id where it has one, else a name-based
 * UUID of the host and user names.
 */
public final class MachineIdUtils {

    private static volatile String machineId;

    private MachineIdUtils() {
    }

    public static String getMachineId() {
        if (machineId == null) {
            machineId = readMachineId();
        }
        return machineId;
    }

    private static String readMachineId() {
        // The files are tried in order, and a missing, unreadable or blank file moves on to the
        // next one.
        for (String file : new String[] { "/etc/machine-id", "/var/lib/dbus/machine-id" }) {
            try {
                String id = Files.readString(Path.of(file)).trim();
                if (!id.isEmpty()) return id;
            } catch (Exception ignored) {
            }
        }
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // When the host name lookup throws, the COMPUTERNAME variable is used instead, or
            // "localhost" when that is unset.
            host = System.getenv().getOrDefault("COMPUTERNAME", "localhost");
        }
        String seed = host + "|" + System.getProperty("user.name") + "|" + System.getProperty("os.name");
        // nameUUIDFromBytes gives a name-based UUID, so the same host, user and OS names always
        // produce the same id.
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
