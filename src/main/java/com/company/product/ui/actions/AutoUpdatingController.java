/*
 * Serves GET /autoUpdating with autoUpdatingView. It adds the security headers and reads the
 * licensing snapshot itself. It makes no tenant-view or two-factor check, and passes true as the
 * factory's second argument, as the two-factor error view does.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.dto.LicensingStateDto;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/autoUpdating")
public class AutoUpdatingController extends AbstractController {

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
        addSecurityHeaders(response::addHeader);

        LicensingStateDto stateSnapshot = getLicensingStateDto();

        return modelAndViewFactory.create("autoUpdatingView", true, null, stateSnapshot);
    }

}
