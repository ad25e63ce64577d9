/*
 * Replaces Spring Security's anonymous authentication with a tenant-aware token. The superclass
 * first builds its standard anonymous token, and createAuthentication then copies that token's
 * principal and authorities into an AnonymousUserAuthenticationToken that also carries the current
 * tenant identifier and the default anonymous user id. The no-argument constructor sets the
 * principal to "anonymousUser" with a single PERMISSION_ANONYMOUS authority.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.user.model.AnonymousUserAuthenticationToken;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.utils.CollectionUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class AnonymousAuthenticationFilter extends org.springframework.security.web.authentication.AnonymousAuthenticationFilter {
	public AnonymousAuthenticationFilter() {
		super("key_to_identify_tokens_created_by_this_filter", "anonymousUser", CollectionUtils.arl(new GrantedAuthority[]{new SimpleGrantedAuthority("PERMISSION_ANONYMOUS")}));
	}

	public AnonymousAuthenticationFilter(String key) {
		super(key);
	}

	public AnonymousAuthenticationFilter(String key, Object principal, List<GrantedAuthority> authorities) {
		super(key, principal, authorities);
	}

	@Override
	protected Authentication createAuthentication(HttpServletRequest request) {
		Authentication innerAuth = super.createAuthentication(request);
		// The tenant identifier is read when the token is created, so whatever tenant is set at
		// that moment is stamped on the anonymous token.
		String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
		// Authorities are keyed by their authority string, so two authorities with the same string
		// collapse into one entry, and the later one wins.
		Map<String, GrantedAuthority> authorities = new HashMap<String, GrantedAuthority>(innerAuth.getAuthorities().size());
		for (GrantedAuthority sga : innerAuth.getAuthorities()) {
			authorities.put(sga.getAuthority(), sga);
		}
		// The token always gets the same fixed key as the no-argument constructor, whichever key
		// the filter was constructed with.
		return new AnonymousUserAuthenticationToken("key_to_identify_tokens_created_by_this_filter", innerAuth.getPrincipal(), authorities, tid, PlatformConstants.DEFAULT_ANONYMOUS_USER_ID);
	}
}
