/*
 * End-to-end tests of the account endpoints against a GreenMail IMAP server. They cover adding
 * with credential checks, reading details back, updating, deleting, listing this machine's
 * accounts and building the folder tree. Each test makes new mailbox users through newUser so that
 * data left by other tests cannot collide with it.
 */
package com.example.AsposeIMAP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

class AccountApiTest extends ApiTestBase {

    @Test
    @SuppressWarnings("unchecked")
    void accountIsVerifiedStoredUpdatedAndDeleted() {
        String email = newUser("acct");
        // A wrong password is rejected before anything is stored. The same add repeated after a
        // success reports a duplicate instead of storing a second row.
        assertEquals("Verification Failed", addAccount(email, "wrong"));
        assertEquals("User added successfully!", addAccount(email, PASSWORD));
        assertEquals("User already exists!", addAccount(email, PASSWORD));

        Map<String, Object> details = rest.getForObject("/api/account-details?email=" + email, Map.class);
        assertEquals(email, details.get("email"));
        // The password does come back, but not as the plain text sent, because it is stored
        // encrypted.
        assertNotEquals(PASSWORD, details.get("appPassword"));

        Map<String, Object> update = Map.of("email", email, "appPassword", "bad", "imapServer", "127.0.0.1",
                "imapPort", greenMail.getImap().getPort());
        // Update checks the new credentials as well. With a bad password the reply only has to
        // start with the failure text, so extra detail may follow it.
        assertTrue(rest.postForObject("/api/update-account", update, String.class).startsWith("Verification Failed"));
        update = Map.of("email", email, "appPassword", PASSWORD, "imapServer", "127.0.0.1",
                "imapPort", greenMail.getImap().getPort());
        assertEquals("Account updated successfully!", rest.postForObject("/api/update-account", update, String.class));

        Map<String, Object> deleted = rest.postForObject("/api/delete-account", Map.of("email", email), Map.class);
        assertEquals(true, deleted.get("success"));
        // A second delete of the same email finds no row and answers with a message instead of
        // success.
        deleted = rest.postForObject("/api/delete-account", Map.of("email", email), Map.class);
        assertEquals("Account not found!", deleted.get("message"));
    }

    @Test
    void accountsListsThisMachinesEmails() {
        String first = newUser("list");
        String second = newUser("list");
        addAccount(first, PASSWORD);
        addAccount(second, PASSWORD);

        List<String> accounts = List.of(rest.getForObject("/api/accounts", String[].class));
        // containsAll rather than equality, because the shared database also holds accounts made
        // by other tests.
        assertTrue(accounts.containsAll(List.of(first, second)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void foldersGivesTheNestedTreeWithCounts() throws Exception {
        String email = seededAccount("tree");
        // The dotted mailbox name becomes a child of Archive, while the tree's fullPath joins the
        // two names with a slash.
        append(folder(email, "Archive.2024"), "Nested", "2024-02-01", null);

        List<Map<String, Object>> tree = rest.getForObject("/api/folders?email=" + email, List.class);
        Map<String, Object> archive = tree.stream().filter(n -> "Archive".equals(n.get("name"))).findFirst().get();
        Map<String, Object> inbox = tree.stream().filter(n -> "INBOX".equals(n.get("name"))).findFirst().get();
        // INBOX counts its two seeded messages. Archive counts only its own message, not the one
        // in its child.
        assertEquals(2, inbox.get("messageCount"));
        assertEquals(1, archive.get("messageCount"));
        Map<String, Object> nested = ((List<Map<String, Object>>) archive.get("children")).get(0);
        assertEquals("Archive/2024", nested.get("fullPath"));
        assertEquals(1, nested.get("messageCount"));

        // An email with no stored account makes the folders call end in a 500 response.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR,
                rest.getForEntity("/api/folders?email=never-added@localhost", String.class).getStatusCode());
    }
}
