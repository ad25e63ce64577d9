/*
 * Serves GET /bmr by repeating handleGetIndex's steps (headers, tenant check, snapshot, two-factor
 * error view). It then adds a model entry built from the request. The client's remote host and
 * address, plus the infos and mpwd query parameters, go into a RecoveryInfoDto. That DTO is
 * encoded and handed to bmrView under the key BMR.
 */
package com.company.product.ui.actions;

import com.company.product.api.hypervisors.physical.bmr.dto.RecoveryInfoDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.i18n.Lang;
import com.company.product.ui.layout.DefaultModelAndView;
import com.company.product.utils.CollectionUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/bmr")
public class BmrController extends AbstractController {

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response, HttpServletRequest request) {
        addSecurityHeaders(response::addHeader);

        if (!AuthenticationInfoService.canViewTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        LicensingStateDto stateSnapshot = getLicensingStateDto();

        if (isTwoFaLoginPending()) {
            return getTwoFaLoginPendingView(stateSnapshot);
        }

        // Parameters missing from the query string are stored as null, because getParameter
        // returns null for them. The host and address are those the servlet container reports for
        // the connection.
        RecoveryInfoDto infoDto = new RecoveryInfoDto()
                .setHost(request.getRemoteHost())
                .setIpAddress(request.getRemoteAddr())
                .setInfos(request.getParameter("infos"))
                .setMasterPassword(request.getParameter("mpwd"));

        // The DTO is passed through DefaultModelAndView.encodeObject before it enters the model,
        // so the view receives the encoded form rather than the object.
        return modelAndViewFactory.create("bmrView", false,
                CollectionUtils.map("BMR", DefaultModelAndView.encodeObject(infoDto)), stateSnapshot);
    }

}
