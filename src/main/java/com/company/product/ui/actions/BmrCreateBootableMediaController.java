/*
 * Serves GET /bmrCreateBootableMedia. It follows the same order as handleGetIndex: security
 * headers, then the tenant-view check, then the licensing snapshot, then the two-factor error
 * view. The one difference is that the model argument is CollectionUtils.map() called with no
 * entries instead of null.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.i18n.Lang;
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
@RequestMapping("/bmrCreateBootableMedia")
public class BmrCreateBootableMediaController extends AbstractController {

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

        // No entries are supplied here, unlike the BMR page, which passes the encoded recovery
        // info.
        return modelAndViewFactory.create("bmrCreateBootableMediaView", false,
                CollectionUtils.map(), stateSnapshot);
    }

}
