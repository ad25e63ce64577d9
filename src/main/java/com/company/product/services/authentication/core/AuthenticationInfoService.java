/*
 * Reads the Spring Security context held by SecurityContextHolder for the current execution to
 * report who is logged in, which tenant they act for and which permissions they hold. Most methods
 * are static and depend on whatever Authentication setCurrentAuth or the framework placed there.
 * The instance methods load User data through UserService and GenericResolver inside RunAsClosure
 * so the reads run as the master system. getLoggedUserInfoCurrent first builds a UserInfo from the
 * Authentication alone and then adds stored profile and 2FA details for real users.
 */
package com.company.product.services.authentication.core;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/*
	Service to deal with the information contained in the spring framework security principal and context
 */
@Service
public class AuthenticationInfoService {
	@Autowired
	private UserService userService;

	@Autowired
	private GenericResolver gr;

	/**
	 * Returns null without an Authentication and a fixed id for the anonymous principal string.
	 * Every other Authentication must implement AccountInfoSupport, because the cast is unchecked.
	 */
	public static Long getCurrentUserId() {
		Authentication auth = getCurrentAuth();

		if (auth == null) {
			return null;
		} else if("anonymousUser".equals(auth.getPrincipal())) {
			return PlatformConstants.DEFAULT_ANONYMOUS_USER_ID;
		}
		return ((AccountInfoSupport)auth).getAccountInfo().getUserId();
	}

	public UserInfo getLoggedUserInfoCurrent() {
		final UserInfo userInfo = getLoggedUserInfo();

		// System and anonymous ids are skipped, so virtual users get only the token-derived
		// fields. The closure fills userInfo as a side effect and its null result is ignored.
		if (userInfo != null && !isVirtualUser(userInfo.getId())) {
			new RunAsClosure() {
				@Override
				public <T> T execute() throws Exception {
					User user = userService.getById(userInfo.getId());
					userInfo.setEmail(user.getEmail());
					userInfo.setAlternativeEmail(user.getAlternativeEmail());
					userInfo.setShowChatBubble(userService.showChatBubble(user));

					// The code reads TwoFaInfo without a null check, so the stored user must carry
					// one.
					TwoFaInfo twoFaInfo = user.getTwoFaInfo();
					userInfo.setTwoFaEnabled(twoFaInfo.getEnabled());
					userInfo.setTwoFaConfigured(twoFaInfo.isTwoFaConfigured());
					userInfo.setEmailStatus(twoFaInfo.getEmailStatus()); //State of secondary mail
					userInfo.setMethodType(twoFaInfo.getMethodType());
					userInfo.setUserType(user.getType());

					return null;
				}
			}.runAsMasterSystemNoException();
		}

		return userInfo;
	}

	private UserInfo getLoggedUserInfo() {
		Authentication auth = getCurrentAuth();

		if (auth == null) {
			return null;
		}

		final AccountInfo accountInfo = ((AccountInfoSupport)auth).getAccountInfo();
		// Sized to the authority count and filled in iteration order, so the array has no empty
		// slots.
		String[] permissions = new String[auth.getAuthorities().size()];
		boolean isAdmin = false;
		boolean isMasterAdmin = false;
		int counter = 0;
		
		for (GrantedAuthority sga : auth.getAuthorities()) {
			permissions[counter++] = sga.getAuthority();
		}

		// Email and the elapsed time are only available from a UserAuthenticationToken; other
		// tokens get null for both. The time is RenderingUtils.msRelative applied to the token's
		// first login and the current datetime.
		return new UserInfo(
				accountInfo.getUserId(),
				auth.getPrincipal().toString(),
				isMasterAdmin,
				isAdmin,
				permissions,
				accountInfo.getTenantIdentifier(),
				auth instanceof UserAuthenticationToken ? ((UserAuthenticationToken) auth).getUserEmail() : null,
				auth instanceof UserAuthenticationToken ? Long.valueOf(RenderingUtils.msRelative(((UserAuthenticationToken) auth).getFirstLogin(), DatetimeUtils.getCurrentDatetime())) : null);
	}

	public static Authentication getCurrentAuth() {
		return getContext().getAuthentication();
	}

	public static UserAuthenticationToken getUserAuthentication() {
		Authentication authentication = getContext().getAuthentication();
		// Null when there is no authentication or it is another Authentication type.
		return authentication instanceof UserAuthenticationToken ? ((UserAuthenticationToken) authentication) : null;
	}


	public static void setCurrentAuth(Authentication auth) {
		getContext().setAuthentication(auth);
	}

	public static SecurityContext getContext() {
		return SecurityContextHolder.getContext();
	}

	/**
	 * Master-tenant status is taken only from the PERMISSION_MASTER_TENANT authority string.
	 */
	public static boolean isCurrentUserMasterTenant() {
		Authentication auth = getCurrentAuth();
		if (auth == null) {
			return false;
		}

		for (GrantedAuthority sga : auth.getAuthorities()) {
			if ("PERMISSION_MASTER_TENANT".equals(sga.getAuthority())) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasPermission(String permission) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// Only UserAuthenticationToken can grant a permission; any other type, or none, yields
		// false.
		if (!(auth instanceof UserAuthenticationToken)) {
			return false;
		}

		return ((UserAuthenticationToken)auth).hasPermission(permission);
	}

	public static boolean isSystemUser(Long userId) {
		return PlatformConstants.DEFAULT_SYSTEM_USER_ID.equals(userId);
	}

	public static boolean isAnonymousUser (Long userId) {
		return PlatformConstants.DEFAULT_ANONYMOUS_USER_ID.equals(userId);
	}

	public static boolean isVirtualUser(Long userId) {
		return isSystemUser(userId) || isAnonymousUser(userId);
	}

	/**
	 * Any Throwable, Errors included, is rethrown wrapped in AuthenticationServiceException.
	 */
	@RunAsMasterTenant
	public User getUserById(Long id) throws AuthenticationServiceException {
		try {
			return userService.getById(id);
		} catch (Throwable t) {
			throw new AuthenticationServiceException(t);
		}
	}

	@RunAsMasterTenant
	public User getMasterAdminUser() throws AuthenticationServiceException {
		try {
			// Picks the first ADMIN user of tenant "0", the same value getTenantUuid returns for a
			// user without a tenant, or null when there is none.
			List<User> users = userService.getByTenantAndType("0", User.TYPE.ADMIN);
			return users != null && !users.isEmpty() ? users.get(0) : null;
		} catch (Throwable t) {
			throw new AuthenticationServiceException(t);
		}
	}


	public Role getRole(final User targetUser) {
		return (Role) new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				// A missing role yields null; otherwise the role is reattached inside
				// gr.readAndReturn, nested within the master-system run-as.
				if (targetUser.getRole() != null) {
					return (T) gr.readAndReturn(new ExecuteAndReturnClosure() {
						@Override
						public <T> T execute() throws Exception {
							return (T) gr.reattach(targetUser.getRole());
						}
					});
				}
				return null;
			}
		}.runAsMasterSystemNoException();
	}


	public String getTenantUuid(final User targetUser) {
		return (String) new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				if (targetUser.getTenant() != null) {
					return (T) gr.readAndReturn(new ExecuteAndReturnClosure() {
						@Override
						public <T> T execute() throws Exception {
							Tenant tenant = gr.reattach(targetUser.getTenant());
							return (T) tenant.getUuid();
						}
					});
				}
				// Users without a tenant report "0", matching the tenant used by
				// getMasterAdminUser.
				return (T) "0";
			}
		}.runAsMasterSystemNoException();
	}


	/**
	 * Returns false only in multitenancy mode, off the master tenant, for a
	 * UserAuthenticationToken that has PERMISSION_MASTER_TENANT but lacks PERMISSION_VIEW_TENANTS.
	 * Every other case is true, even with no authentication.
	 */
	public static boolean canViewTenant() {
		//master tenant users viewing another tenant need the view tenants permission
		if (MultitenancyInfoService.isMultitenancyModeEnabled()
				&& !MultitenancyInfoService.isMasterTenant()) {

			Authentication auth = getCurrentAuth();
			if ((auth instanceof UserAuthenticationToken)
					&& isCurrentUserMasterTenant()
					&& !((UserAuthenticationToken) auth).hasPermission("PERMISSION_VIEW_TENANTS")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Without a UserAuthenticationToken the answer is false, and with multitenancy off it is true.
	 * Only a master-tenant user on the master tenant who lacks both permissions is refused; on
	 * other tenants the result is true.
	 */
	public static boolean canAccessConfigurationPageForMasterTenant() {
		UserAuthenticationToken userAuth = getUserAuthentication();
		if (userAuth == null) {
			return false;
		}
		
		if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
			return true;
		}

		//A master tenant user on the master tenant needs 'PERMISSION_ACCESS_CONFIGURATION_GENERAL' or 'PERMISSION_VIEW_LICENSE'
		if (isCurrentUserMasterTenant()
				&& MultitenancyInfoService.isMasterTenant()
				&& !userAuth.hasPermission("PERMISSION_ACCESS_CONFIGURATION_GENERAL") 
				&& !userAuth.hasPermission("PERMISSION_VIEW_LICENSE")) {
			return false;
		}
		return true;
	}

	public static String getCurrentTenantUuidOfUser() {
		Authentication auth = getCurrentAuth();
		return auth instanceof UserAuthenticationToken ?
				((UserAuthenticationToken) auth).getAccountInfo().getTenantIdentifier() : null;
	}

	/**
	 * Outside a web request currentRequestAttributes throws IllegalStateException. Only a
	 * principal equal to "SYSTEM" then falls back to the session id from
	 * StandaloneSocketConnectionService; any other caller gets the exception rethrown.
	 */
	public static String getUserSessionId() {
		try { // get using spring context holder
			RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
			return requestAttributes.getSessionId();
		} catch (IllegalStateException e) {
			UserAuthenticationToken userAuthentication = getUserAuthentication();
			if(userAuthentication != null && userAuthentication.getPrincipal().equals("SYSTEM")) {
				return StandaloneSocketConnectionService.getUserSessionId();
			}
			throw e;
		}
	}
	
}
