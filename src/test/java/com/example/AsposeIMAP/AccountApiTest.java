package com.example.AsposeIMAP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class AccountApiTest extends ApiTestBase {

    @Test
    @SuppressWarnings("unchecked")
    void accountIsVerifiedStoredUpdatedAndDeleted() {
        String email = newUser("acct");
        assertEquals("Verification Failed", addAccount(email, "wrong"));
        assertEquals("User added successfully!", addAccount(email, PASSWORD));
        assertEquals("User already exists!", addAccount(email, PASSWORD));

        Map<String, Object> details = rest.getForObject("/api/account-details?email=" + email, Map.class);
        assertEquals(email, details.get("email"));
        assertNotEquals(PASSWORD, details.get("appPassword"));

        Map<String, Object> update = Map.of("email", email, "appPassword", "bad", "imapServer", "127.0.0.1",
                "imapPort", greenMail.getImap().getPort());
        assertTrue(rest.postForObject("/api/update-account", update, String.class).startsWith("Verification Failed"));
        update = Map.of("email", email, "appPassword", PASSWORD, "imapServer", "127.0.0.1",
                "imapPort", greenMail.getImap().getPort());
        assertEquals("Account updated successfully!", rest.postForObject("/api/update-account", update, String.class));

        Map<String, Object> deleted = rest.postForObject("/api/delete-account", Map.of("email", email), Map.class);
        assertEquals(true, deleted.get("success"));
        deleted = rest.postForObject("/api/delete-account", Map.of("email", email), Map.class);
        assertEquals("Account not found!", deleted.get("message"));
    }
}
