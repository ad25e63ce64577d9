package com.company.product.bootstrap;

import com.company.product.services.multitenancy.core.web.AnonymousAuthenticationFilter;
import com.company.product.services.multitenancy.core.web.AssociatedHttpSessionSecurityContextRepository;
import com.company.product.services.multitenancy.core.web.LoginEntryPoint;
import com.company.product.services.multitenancy.core.web.MultitenancyPostAuthFilter;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * Web security. Users sign in through the Ext Direct router (AuthenticationService puts the token into the security
 * context, which is kept in the HTTP session); visitors get an anonymous token that carries the tenant of the
 * request. The sign-in page, the router and the API description are open; the facades behind the router check
 * their {@code PERMISSION_*} authorities themselves ({@code @Secured}, {@code @PreAuthorize}). Every other page
 * needs a signed-in user, else the visitor is sent to the sign-in page.
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity(securedEnabled = true, prePostEnabled = true, proxyTargetClass = true)
public class SecurityConfig {

    /** Every user session, for the sign-out of all sessions. */
    @Bean
    public SessionRegistry sessionRegistry() {
        return new SessionRegistryImpl();
    }

    @Bean
    public SecurityFilterChain springSecurityFilterChainDefinition(HttpSecurity http,
            AssociatedHttpSessionSecurityContextRepository securityContextRepository,
            @Qualifier("mtLoginEntryPoint") LoginEntryPoint mtLoginEntryPoint,
            @Qualifier("multitenancyPostAuthFilter") MultitenancyPostAuthFilter multitenancyPostAuthFilter,
            SessionRegistry sessionRegistry) throws Exception {
        http
            // a tenant's path /t/<tid>/... is not checked as it comes: the multitenancy servlet sets the tenant and
            // forwards it to its /c/... path, which is checked then (the chain runs on FORWARD too)
            .securityMatcher(new org.springframework.security.web.util.matcher.NegatedRequestMatcher(
                    AntPathRequestMatcher.antMatcher("/t/**")))
            .securityContext(c -> c.securityContextRepository(securityContextRepository).requireExplicitSave(false))
            .csrf(c -> c.disable())
            .formLogin(f -> f.disable())
            .httpBasic(b -> b.disable())
            .logout(l -> l.disable())
            .headers(h -> h.frameOptions(f -> f.sameOrigin()))
            .anonymous(a -> a.authenticationFilter(new AnonymousAuthenticationFilter()))
            // after the exception translation, so that its access denial is answered 403 (or the sign-in page)
            .addFilterAfter(multitenancyPostAuthFilter,
                    org.springframework.security.web.access.ExceptionTranslationFilter.class)
            .sessionManagement(s -> s.maximumSessions(-1).sessionRegistry(sessionRegistry))
            .exceptionHandling(e -> e.authenticationEntryPoint(mtLoginEntryPoint))
            .authorizeHttpRequests(a -> a
                .requestMatchers(
                    AntPathRequestMatcher.antMatcher("/"),
                    AntPathRequestMatcher.antMatcher("/c/router"),
                    AntPathRequestMatcher.antMatcher("/c/api"),
                    AntPathRequestMatcher.antMatcher("/c/login"),
                    AntPathRequestMatcher.antMatcher("/c/openapi"),
                    AntPathRequestMatcher.antMatcher("/c/openApi"),
                    AntPathRequestMatcher.antMatcher("/c/static/**"),
                    AntPathRequestMatcher.antMatcher("/t/**")).permitAll()
                .anyRequest().authenticated());
        return http.build();
    }
}
