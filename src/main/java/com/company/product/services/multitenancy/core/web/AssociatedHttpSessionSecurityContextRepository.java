/*
 * Caches a deep copy of the session's SecurityContext for each thread. The first loadContext on a
 * thread clones what the session-based superclass returns, and every later load on that thread
 * returns that same copy. saveContext persists the given context and then clears the thread's
 * copy, so the next load reads from the session again. Changes made to the loaded copy reach the
 * session only when that copy is passed to saveContext.
 */
package com.company.product.services.multitenancy.core.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Objects;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpRequestResponseHolder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.stereotype.Component;

/**
 * An {@link HttpSessionSecurityContextRepository} that keeps a cloned SecurityContext
 * per thread from the first load until the context is saved.
 */
@Component
public class AssociatedHttpSessionSecurityContextRepository extends HttpSessionSecurityContextRepository {

    private final ThreadLocal<SecurityContext> contexts = new ThreadLocal<SecurityContext>();

    @Override
    public SecurityContext loadContext(final HttpRequestResponseHolder holder) {
        SecurityContext context = contexts.get();
        if (Objects.isNull(context)) {
            // SerializationUtils.clone copies the context by serializing it, so the loaded context
            // and everything it holds must be Serializable.
            context = SerializationUtils.clone(super.loadContext(holder));
            contexts.set(context);
        }
        return context;
    }

    @Override
    public void saveContext(final SecurityContext context, final HttpServletRequest request, final HttpServletResponse response) {
        try {
            super.saveContext(context, request, response);
        } finally {
            // The thread's copy is removed in finally, so it is cleared even when saving throws;
            // otherwise a reused thread would return a previous request's context.
            contexts.remove();
        }
    }
}
