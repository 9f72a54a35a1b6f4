/*
 * Drives the application's licence endpoints through the inherited rest client and checks that,
 * with every licence refused, each status call reports the demo state and each activation call
 * fails. It also calls startup activation directly and checks how LicenseStatus.fromString reads
 * status texts.
 */
package com.example.AsposeIMAP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.AsposeIMAP.Model.LicenseStatus;
import com.example.AsposeIMAP.Service.LicensePortService;
import com.example.AsposeIMAP.Utils.MachineIdUtils;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The licence service refuses everything, so the tool stays in its demo state.
 */
class LicenceApiTest extends ApiTestBase {

    /**
     * Gives the port that the startup activation test passes to activateAsposeLicenses.
     */
    @Autowired
    LicensePortService portService;

    @Test
    @SuppressWarnings("unchecked")
    void refusedLicenceLeavesTheToolInDemo() {
        Map<String, Object> status = rest.getForObject("/api/full-status", Map.class);
        assertEquals("Demo", status.get("toolStatus"));
        // The refusal shows up only as an error text carrying the HTTP 403 code.
        assertTrue(String.valueOf(status.get("error")).contains("403"));
        assertEquals(MachineIdUtils.getMachineId(), status.get("machineId"));
        // In demo the full status leaves out the count-limit key altogether.
        assertFalse(status.containsKey("hasCountLimit"));

        assertEquals("Demo", rest.getForObject("/api/tool-status", String.class));
        // The same state comes back as "Demo" from tool-status but upper-case "DEMO" from
        // verify-license.
        assertEquals("DEMO", rest.getForObject("/api/verify-license", String.class));
        // In demo the count limit is not asked for.
        assertEquals("SUCCESS", rest.getForObject("/api/licensing/count-limit?itemEmail=a@localhost", String.class));

        Map<String, Object> activated = rest.postForObject("/api/activate", Map.of("LicensePath", "x.lic"), Map.class);
        assertEquals("FAILED", activated.get("status"));
        assertEquals(false, rest.postForObject("/api/license/activate-key", Map.of("LicenseKey", "K"), Boolean.class));
        // An empty request body gives an empty response, read here as null.
        assertNull(rest.postForObject("/api/generate/subscription", Map.of(), String.class));
    }

    @Test
    void startupLicenceActivationIsRefused() {
        StringBuilder error = new StringBuilder();
        // Returns false on refusal and appends the reason to the StringBuilder it is given.
        assertFalse(AsposeImapApplication.activateAsposeLicenses(portService.getPort(), error));
        assertTrue(error.toString().contains("HTTP 403"));
    }

    @Test
    void statusTextsParseByNumberOrName() {
        // A number in quotes is accepted: "3" maps to PROFESSIONAL.
        assertEquals(LicenseStatus.PROFESSIONAL, LicenseStatus.fromString("\"3\""));
        assertEquals(LicenseStatus.DEMO_EXPIRED, LicenseStatus.fromString("demoexpired"));
        // An unknown number such as 9 falls back to DEMO.
        assertEquals(LicenseStatus.DEMO, LicenseStatus.fromString("9"));
    }
}
