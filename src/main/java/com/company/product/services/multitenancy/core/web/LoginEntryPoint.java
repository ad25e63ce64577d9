/*
 * Spring Security entry point that sends unauthenticated requests to the login form and forces
 * HTTPS for that redirect.
 */
package com.company.product.services.multitenancy.core.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component("mtLoginEntryPoint")
public class LoginEntryPoint extends LoginUrlAuthenticationEntryPoint {

    private static final String LOGIN_FORM_URL = "/c/login";

    public LoginEntryPoint() {
        super(LOGIN_FORM_URL);
        // When the request came in over plain HTTP, the superclass builds the login redirect with
        // the https scheme.
        setForceHttps(true);
    }

    public LoginEntryPoint(String loginFormUrl) {
        super(loginFormUrl);
        setForceHttps(true);
    }

    /**
     * Every request is sent to "/c/login", whatever URL was passed to the second constructor.
     */
    @Override
    protected String determineUrlToUseForThisRequest(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) {
        return LOGIN_FORM_URL;
    }
}
