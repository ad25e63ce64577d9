/*
 * Serves the setup page at /setupRtrService on GET. It adds security headers, rejects users who
 * cannot view the tenant and returns the two-factor pending view while that step is open.
 * Otherwise it renders setupRtrServiceView with an empty model map and the licensing snapshot.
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
@RequestMapping(value = "/setupRtrService")
public class SetupRtrServiceController extends AbstractController {

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale, HttpServletResponse response, HttpServletRequest request) {
		addSecurityHeaders(response::addHeader);
		if (!AuthenticationInfoService.canViewTenant()) {
			throw new AccessDeniedException(Lang.get("common.no.access"));
		}

		// The snapshot is loaded before the two-factor check because both returned views take it.
		LicensingStateDto stateSnapshot = getLicensingStateDto();

		if (isTwoFaLoginPending()) {
			return getTwoFaLoginPendingView(stateSnapshot);
		}

		return modelAndViewFactory.create("setupRtrServiceView", false, CollectionUtils.map(), stateSnapshot);
	}
}
