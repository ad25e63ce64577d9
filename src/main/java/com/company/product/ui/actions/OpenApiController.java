/*
 * Handles a POST to /openApi only when the request carries requestType=GET_SYSTEM_STATE. It
 * answers 503 with an empty body until the master tenant is enabled. After that it answers 200
 * with a JSON object of two string fields, built by string concatenation.
 */
package com.company.product.ui.actions;

import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.version.VersionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The updater's readiness check (ProductUpdateDaemon posts requestType=GET_SYSTEM_STATE): the running version and the
 * update state once the master tenant is up; 503 before, so the updater waits.
 */
@Controller
public class OpenApiController {

    @Autowired
    private AutoUpdateService autoUpdateService;

    /**
     * Other requestType values on this path do not match this method.
     */
    @RequestMapping(value = "/openApi", method = RequestMethod.POST, params = "requestType=GET_SYSTEM_STATE")
    public ResponseEntity<String> getSystemState() {
        if (!MultitenancyInfoService.isMasterTenantEnabled()) {
            return ResponseEntity.status(503).build();
        }
        // The update state is read from a fresh copy on each request, for example
        // {"version":"…","autoUpdateState":"…"}.
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body("{\"version\":\"" + VersionService.getProductVersion().getVersion()
                + "\",\"autoUpdateState\":\"" + autoUpdateService.getStateCopy().getState() + "\"}");
    }
}
