/*
 * At startup, once injection is done, looks in the SQLite catalog for one named index on app_users
 * and drops it when present. Any failure, such as a database without sqlite_master, is logged as a
 * warning and startup goes on.
 */
package com.example.AsposeIMAP.Service;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DatabaseCleanupService {

    private static final Logger log = LoggerFactory.getLogger(DatabaseCleanupService.class);

    private final JdbcTemplate jdbcTemplate;

    @PostConstruct
    public void cleanupStaleIndexes() {
        try {
            log.info("Checking for stale index UK_4vj92ux8a2eehds1mdvmks473 on app_users table...");

            String sql = "SELECT COUNT(*)\n" +
                    "FROM sqlite_master\n" +
                    "WHERE type='index'\n" +
                    "AND name='UK_4vj92ux8a2eehds1mdvmks473'\n";

            // COUNT(*) always yields one row, so count is 0 when the index is missing; the null
            // check only guards the boxed result.
            Integer count = jdbcTemplate.queryForObject(sql, Integer.class);

            if (count != null && count > 0) {
                log.info("Index found. Dropping stale index...");
                // IF EXISTS keeps the drop harmless if the index is gone by the time this
                // statement runs.
                jdbcTemplate.execute("DROP INDEX IF EXISTS UK_4vj92ux8a2eehds1mdvmks473");
                log.info("Successfully dropped stale index.");
            } else {
                log.info("Index not found. No action needed.");
            }
        } catch (Exception e) {
            log.warn("Index cleanup skipped: {}", e.getMessage());
        }
    }
}
