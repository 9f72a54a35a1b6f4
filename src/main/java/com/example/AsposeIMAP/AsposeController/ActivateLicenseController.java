/*
 * Exposes one POST endpoint that reads a license file path from a JSON body and passes it to the
 * licensing service. Whatever map that service builds becomes the response body.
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
@RequestMapping("/api/activate")
public class ActivateLicenseController {

    @Autowired
    private Licensing licensing;

    @PostMapping
    public Map<String, Object> activateLicence(@RequestBody Map<String, String> body) {
        // A body without the LicensePath key yields null. That null is logged and handed to
        // activateLicense unchanged.
        String path = body.get("LicensePath");
        System.out.println("[CONTROLLER] Received LicensePath: " + path);
        return licensing.activateLicense(path);
    }
}
