/*
 * Serves GET /calendar by delegating to handleGetIndex with calendarView, inheriting the shared
 * headers, tenant access check, snapshot and two-factor handling.
 */
package com.company.product.ui.actions;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/calendar")
public class CalendarController extends AbstractController {

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
        return handleGetIndex(locale, "calendarView", response);
    }

}
