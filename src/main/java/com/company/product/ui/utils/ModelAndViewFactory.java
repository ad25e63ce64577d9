package com.company.product.ui.utils;

import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.web.HttpEndpointInfo;
import com.company.product.services.util.version.VersionService;
import com.company.product.ui.layout.DefaultModelAndView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

/**
 * Builds the model of a console page: what the page's controller gives, plus what every page needs — the tenant
 * and its endpoints (the Ext Direct API and router), the product version, the script nonce of the request, the
 * licensing state and (on pages behind the sign-in) the signed-in user.
 */
@Component
public class ModelAndViewFactory {

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    /**
     * @param viewName      the template
     * @param publicView    the page is shown without a signed-in user (sign-in, error, update pages)
     * @param model         the controller's own model entries
     * @param stateSnapshot the licensing state, may be null
     */
    public ModelAndView create(String viewName, boolean publicView, @N Map<String, ?> model,
                               @N LicensingStateDto stateSnapshot) {
        Map<String, Object> all = new LinkedHashMap<>();
        String tid = MultitenancyInfoService.getTenantIdentifier();
        HttpEndpointInfo endpoints = HttpEndpointInfo.create(tid);
        all.put("viewName", viewName);
        all.put("publicView", publicView);
        all.put("tenantId", tid);
        all.put("multitenancyMode", MultitenancyInfoService.isMultitenancyModeEnabled());
        all.put("apiUrl", endpoints.getApi());
        all.put("entryPoint", endpoints.getEntryPoint());
        all.put("loginUrl", endpoints.getLoginPoint());
        all.put("productVersion", VersionService.getProductVersion().getShortVersion());
        all.put("nonce", CallContext.getNonce());
        all.put("licensingState", DefaultModelAndView.encodeObject(stateSnapshot));
        if (!publicView) {
            UserInfo userInfo = authenticationInfoService.getLoggedUserInfoCurrent();
            all.put("userLogin", userInfo != null ? userInfo.getLogin() : null);
            all.put("userInfo", DefaultModelAndView.encodeObject(userInfo));
        }
        if (model != null) {
            all.putAll(model);
        }
        return new DefaultModelAndView(viewName, all);
    }
}
