/*
 * Serves the tenant editor page at /tenantEditor on GET.
 */
package com.company.product.ui.actions;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/tenantEditor")
public class TenantEditorController extends AbstractController {
	
	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
		// The handler passes the locale, the view name tenantEditorView and the response to
		// handleGetIndex and returns its result unchanged.
		return handleGetIndex(locale, "tenantEditorView", response);
	}
}
