/*
 * Bundles an open LDAP context with the domain, user and server URL it belongs to. Being
 * AutoCloseable, it fits try-with-resources, and close ignores a null context and swallows any
 * error thrown while closing.
 */
package com.company.product.services.authentication.core.ldap.dto;

import javax.naming.ldap.LdapContext;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class LdapConnection implements AutoCloseable {
    private final String domainName;
    private final String username;
    private final String serverUrl;
    private final LdapContext context;
    
    @Override
    public void close() {
        if (context != null) {
            try {
                context.close();
            } catch (Throwable ignore) {
            }
        }
    }
}
