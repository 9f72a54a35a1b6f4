/*
 * Exposes read-only licensing endpoints under /api that query the injected Licensing service and
 * the machine id helper on each request, holding no state between calls. The full status endpoint
 * merges tool status, error, module status, count limit and machine id into one map, while the
 * smaller endpoints each return one plain string.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.Model.LicenseStatus;
import com.example.AsposeIMAP.Model.ModuleStatus;
import com.example.AsposeIMAP.Service.LicenseResponse;
import com.example.AsposeIMAP.Service.Licensing;
import com.example.AsposeIMAP.Utils.MachineIdUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class ToolStatusController {

    private final Licensing licensingService;

    public ToolStatusController(Licensing licensingService) {
        this.licensingService = licensingService;
    }

    // Full combined status endpoint
    @GetMapping("/full-status")
    public Map<String, Object> getFullStatus(@RequestParam(required = false, defaultValue = "") String itemEmail) {
        Map<String, Object> result = new HashMap<>();

        LicenseResponse response = licensingService.tool_status();
        LicenseStatus toolStatus = response.getStatus();
        String error = response.getError();

        result.put("toolStatus", toolStatus.getValue());
        result.put("error", error);

        if (error == null || error.isEmpty()) {
            if (toolStatus != LicenseStatus.DEMO) {
                result.put("moduleStatus", licensingService.module_status().getValue());
            }
            result.put("hasCountLimit", licensingService.countLimit(itemEmail));
        }

        // Always fetch machine ID and include it in the response
        result.put("machineId", MachineIdUtils.getMachineId());

        return result;
    }


    @GetMapping("/tool-status")
    public String getToolStatus() {
        return licensingService.tool_status().getStatus().getValue();
    }

    /**
     * Returns the same tool status string as /tool-status.
     */
    @GetMapping("/combined-status")
    public String getCombinedStatus() {
        return licensingService.tool_status().getStatus().getValue();
    }

    @GetMapping("/verify-license")
    public String verifyLicense() {
        LicenseStatus ts = licensingService.tool_status().getStatus();
        ModuleStatus ms = licensingService.module_status();

        // A PROFESSIONAL tool status or an ACTIVE module is checked first, so a DEMO tool with an
        // active module reports ACTIVATED; any status that none of these checks match falls
        // through to NOT_SUBSCRIBED.
        if (ts == LicenseStatus.PROFESSIONAL || ms == ModuleStatus.ACTIVE) return "ACTIVATED";
        if (ts == LicenseStatus.DEMO) return "DEMO";
        if (ts == LicenseStatus.DEMO_EXPIRED) return "DEMO_EXPIRED";
        return "NOT_SUBSCRIBED";
    }

    @GetMapping("/machine-id")
    public String getMachineId() {
        return MachineIdUtils.getMachineId();
    }

    @GetMapping("/licensing/count-limit")
    public String getCountLimit(@RequestParam String itemEmail) {
        return licensingService.countLimit(itemEmail).name();
    }
}
