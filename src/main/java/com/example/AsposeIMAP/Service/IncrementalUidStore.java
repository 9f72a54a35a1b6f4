/*
 * Records which message UIDs have been backed up, in one SQLite database file per account and
 * folder. Each public method works out the file path with jdbcUrl, opens a fresh connection,
 * creates the table if it is missing, runs its statement and closes the connection. Failures are
 * logged as warnings and never thrown, so a failed read returns an empty set and makes every
 * message look new.
 */
package com.example.AsposeIMAP.Service;

import java.io.File;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class IncrementalUidStore {

    private static final Logger log = LoggerFactory.getLogger(IncrementalUidStore.class);

    /**
     * A relative path, resolved against the process working directory.
     */
    private static final String BASE_DIR = "incremental_db";

    public IncrementalUidStore() {
    }

    /**
     * Loads all known-backed-up UIDs for account+folder.
     * Returns empty set on first run (table empty = all emails are new).
     */
    public Set<String> getBackedUpUids(String accountEmail, String folderName) {
        String url = jdbcUrl(accountEmail, folderName);
        Set<String> uids = new HashSet<>();
        // No connection is kept between calls; each one opens and closes its own.
        try (Connection conn = connect(url)) {
            ensureTable(conn);
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("SELECT uid FROM backed_up_uids")) {
                while (rs.next())
                    uids.add(rs.getString("uid"));
            }
        } catch (Exception e) {
            log.warn("Could not load backed-up UIDs for {}/{}: {}", accountEmail, folderName, e.getMessage());
        }
        return uids;
    }

    /** Mark a UID as backed up — call after each successful save */
    public void saveUid(String accountEmail, String folderName, String uid) {
        String url = jdbcUrl(accountEmail, folderName);
        try (Connection conn = connect(url)) {
            ensureTable(conn);
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT OR IGNORE INTO backed_up_uids(uid) VALUES(?)")) {
                ps.setString(1, uid);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            log.warn("Could not save UID {} for {}/{}: {}", uid, accountEmail, folderName, e.getMessage());
        }
    }

    /** Batch save — more efficient for large runs */
    public void saveUids(String accountEmail, String folderName, Set<String> uids) {
        // Returns before jdbcUrl runs, so no directories or database file are created for an empty
        // set.
        if (uids == null || uids.isEmpty())
            return;
        String url = jdbcUrl(accountEmail, folderName);
        try (Connection conn = connect(url)) {
            // With autocommit off, all inserts in the batch are made permanent together by the
            // single commit below.
            conn.setAutoCommit(false);
            ensureTable(conn);
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT OR IGNORE INTO backed_up_uids(uid) VALUES(?)")) {
                for (String u : uids) {
                    ps.setString(1, u);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            conn.commit();
        } catch (Exception e) {
            log.warn("Could not save UIDs for {}/{}: {}", accountEmail, folderName, e.getMessage());
        }
    }

    /** Resets DB — full re-backup will occur next run */
    public void clearUids(String accountEmail, String folderName) {
        String url = jdbcUrl(accountEmail, folderName);
        try (Connection conn = connect(url)) {
            ensureTable(conn);
            try (Statement st = conn.createStatement()) {
                // Only the rows are removed; the database file and the table remain.
                st.execute("DELETE FROM backed_up_uids");
            }
        } catch (Exception e) {
            log.warn("Could not clear UIDs for {}/{}: {}", accountEmail, folderName, e.getMessage());
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private String jdbcUrl(String accountEmail, String folderName) {
        File root = new File(BASE_DIR);

        if (!root.exists()) root.mkdirs();

        File accountDir = new File(root, sanitize(accountEmail));
        if (!accountDir.exists()) accountDir.mkdirs();

        String safeName = sanitize(folderName);
        if (safeName.length() > 60) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] hash = md.digest(folderName.getBytes("UTF-8"));
                StringBuilder hex = new StringBuilder();
                for (byte b : hash) hex.append(String.format("%02x", b));
                safeName = safeName.substring(0, 30) + "_" + hex.toString();
            } catch (Exception e) {
                // If hashing fails, the absolute value of the name's hashCode takes the place of
                // the hex digest.
                safeName = safeName.substring(0, 30) + "_" + Math.abs(folderName.hashCode());
            }
        }

        File dbFile = new File(accountDir, safeName + ".db");
        String finalPath = dbFile.getAbsolutePath();

        return "jdbc:sqlite:" + finalPath;
    }

    private String sanitize(String input) {
        // Replaces each of \ / : * ? " < > | with "_"; a null input becomes "unknown".
        return input == null ? "unknown" : input.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private Connection connect(String url) throws SQLException {
        return DriverManager.getConnection(url);
    }

    private void ensureTable(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            // The primary key keeps each UID in the table only once.
            st.execute("CREATE TABLE IF NOT EXISTS backed_up_uids (" +
                    "  uid TEXT PRIMARY KEY" +
                    ")");
        }
    }
}
