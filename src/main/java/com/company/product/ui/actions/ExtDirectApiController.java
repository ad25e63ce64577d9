/*
 * Serves GET /api by returning the view name produced by the inherited handleGetIndex. The servlet
 * response is wrapped in WrappedHttpResponseImpl because the inherited method works on that
 * wrapper type.
 */
package com.company.product.ui.actions;

import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.server.controller.AbstractExtDirectApiController;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/api")
public class ExtDirectApiController extends AbstractExtDirectApiController {

    @RequestMapping(method = RequestMethod.GET)
    public String getIndex(Locale locale, Model model, HttpServletResponse response) {
        return handleGetIndex(model, new WrappedHttpResponseImpl(response));
    }

}
