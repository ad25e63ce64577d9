package com.company.product.ui;

import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.security.user.core.LoggedUserStore;

import jakarta.servlet.http.HttpSessionAttributeListener;
import jakarta.servlet.http.HttpSessionBindingEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Component
public class SessionBindingListener implements HttpSessionAttributeListener, ApplicationContextAware {

    @Autowired
    private LoggedUserStore loggedUserStore;

    @Autowired
    private WebApplicationContext applicationContext;

    private static final String LOGGED_IN = "LOGGED_IN";

    public SessionBindingListener() {
    }

    /**
     * The listener registers itself with the servlet context here, so startup fails outside a web
     * application context.
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        if (applicationContext instanceof WebApplicationContext) {
            ((WebApplicationContext)applicationContext)
                    .getServletContext().addListener(this);
        } else {
            throw new RuntimeException("must be inside a web application context");
        }
    }


    @Override
    public void attributeAdded(HttpSessionBindingEvent se) {
        // Only a SecurityContextImpl holding a UserAuthenticationToken is tracked; every other
        // session attribute is ignored.
        if (se != null && se.getValue() instanceof SecurityContextImpl) {
            if (((SecurityContextImpl) se.getValue()).getAuthentication() instanceof UserAuthenticationToken) {
                Long userId = ((UserAuthenticationToken) ((SecurityContextImpl) se.getValue()).
                        getAuthentication()).getAccountInfo().getUserId();
                loggedUserStore.addUser(userId);
                // LOGGED_IN is a context-wide flag shared by all sessions. Any tracked login sets
                // it to true.
                applicationContext.getServletContext().setAttribute(LOGGED_IN, true);
            }
        }

    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent se) {
        if (se != null && se.getValue() instanceof SecurityContextImpl) {
            if (((SecurityContextImpl) se.getValue()).getAuthentication() instanceof UserAuthenticationToken) {
                Long userId = ((UserAuthenticationToken) ((SecurityContextImpl) se.getValue()).
                        getAuthentication()).getAccountInfo().getUserId();
                loggedUserStore.removeUser(userId);
                // This removes the context-wide flag whenever any tracked security context leaves
                // a session.
                applicationContext.getServletContext().removeAttribute(LOGGED_IN);
            }
        }
    }

    /**
     * Replacements are ignored, so a security context swapped under an existing attribute name
     * does not update the store.
     */
    @Override
    public void attributeReplaced(HttpSessionBindingEvent se) {

    }

    public boolean isLoggedIn() {
        // An absent attribute reads as false.
        Boolean value = (Boolean) applicationContext.getServletContext().getAttribute(LOGGED_IN);

        return value != null ? value.booleanValue() : false;
    }
}
