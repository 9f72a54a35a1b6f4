/*
 * Takes a license key from a posted JSON body and returns whether the licensing service reports
 * the online activation as successful.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.Service.Licensing;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/license")
public class OnlineLicenseActivation {

    @Autowired
    private Licensing licensing;

    @PostMapping("/activate-key")
    public boolean activateLicenseKey(@RequestBody Map<String, String> body) {
        String licenseKey = body.get("LicenseKey");
        // Only the presence of a key is logged: a sent key prints as four asterisks, and a missing
        // key prints null. A missing key still reaches the service as null.
        System.out.println("[CONTROLLER] Received LicenseKey: " + (licenseKey != null ? "****" : null));
        return licensing.activateOnlineLicenseKey(licenseKey);
    }
}
