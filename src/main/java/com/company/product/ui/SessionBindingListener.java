/*
 * Tracks logged-in users by watching session attributes that hold a Spring Security
 * SecurityContextImpl whose authentication is a UserAuthenticationToken. Each such binding adds
 * the user id to LoggedUserStore, bumps a per-instance counter and sets a LOGGED_IN flag on the
 * servlet context. Each unbinding removes the id, lowers the counter and clears the flag once the
 * counter reaches zero. isLoggedIn reads that context-wide flag, so it answers whether any tracked
 * login exists, not whether a particular user is logged in.
 */
package com.company.product.ui;

import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.security.user.core.LoggedUserStore;

import java.util.concurrent.atomic.AtomicInteger;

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

    /**
     * Counts tracked security contexts across all sessions and is updated from any container
     * thread, hence the atomic.
     */
    private final AtomicInteger trackedContexts = new AtomicInteger();

    public SessionBindingListener() {
    }

    /**
     * Registers this bean with the servlet container, which is how the attribute callbacks reach
     * it; ServletContext.addListener only accepts listeners while the context is being
     * initialized.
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
        // Attributes of any other type, and security contexts holding other authentication types,
        // are ignored and leave the counter unchanged.
        if (se != null && se.getValue() instanceof SecurityContextImpl) {
            if (((SecurityContextImpl) se.getValue()).getAuthentication() instanceof UserAuthenticationToken) {
                Long userId = ((UserAuthenticationToken) ((SecurityContextImpl) se.getValue()).
                        getAuthentication()).getAccountInfo().getUserId();
                loggedUserStore.addUser(userId);
                trackedContexts.incrementAndGet();
                applicationContext.getServletContext().setAttribute(LOGGED_IN, true);
            }
        }

    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent se) {
        // For a removal, getValue returns the value that was unbound, so the departing user's id
        // is read from it.
        if (se != null && se.getValue() instanceof SecurityContextImpl) {
            if (((SecurityContextImpl) se.getValue()).getAuthentication() instanceof UserAuthenticationToken) {
                Long userId = ((UserAuthenticationToken) ((SecurityContextImpl) se.getValue()).
                        getAuthentication()).getAccountInfo().getUserId();
                loggedUserStore.removeUser(userId);
                // This removes the context-wide flag once no tracked security context remains in
                // any session.
                if (trackedContexts.decrementAndGet() <= 0) {
                    applicationContext.getServletContext().removeAttribute(LOGGED_IN);
                }
            }
        }
    }

    /**
     * A replacement is treated as removal of the old value followed by addition of the new one,
     * so a security context swapped under an existing attribute name updates the store.
     */
    @Override
    public void attributeReplaced(HttpSessionBindingEvent se) {
        // For a replacement, se.getValue holds the old value, so the new one is read back from the
        // session by attribute name.
        if (se != null) {
            attributeRemoved(se);
            attributeAdded(new HttpSessionBindingEvent(se.getSession(), se.getName(),
                    se.getSession().getAttribute(se.getName())));
        }
    }

    public boolean isLoggedIn() {
        Boolean value = (Boolean) applicationContext.getServletContext().getAttribute(LOGGED_IN);

        return value != null ? value.booleanValue() : false;
    }
}
