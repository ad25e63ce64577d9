/*
 * Builds the login page at /login. Authenticated, non-anonymous users are redirected to the root.
 * Everyone else gets security headers and a model gathered from several sources: login throttling
 * state for normal and two-factor login, whether default credentials can still be used, optional
 * bare-metal-recovery parameters, registration and EULA state, and whether the host reports an EC2
 * instance id. collectLoginAttemptState pairs the throttling DTO with the default-credentials
 * answer, and getIndex reads both halves of that pair.
 */
package com.company.product.ui.actions;

import com.company.product.api.hypervisors.physical.bmr.dto.BmrModeInfoDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.authentication.dto.CanTryResponseDto;
import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.authentication.core.call.CanUseDefaultCredentialsResponse;
import com.company.product.services.registration.core.RegistrationService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.ui.SessionBindingListener;
import com.company.product.ui.layout.DefaultModelAndView;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/login")
public class LoginController extends AbstractController {

	@Autowired
	private RegistrationService registrationService;
	@Autowired
	private ConfigurationInfoService configurationInfoService;
	@Autowired
	private SessionBindingListener sessionBindingListener;
	/**
	 * One Gson instance, built from the project's serializer settings, is shared by all requests;
	 * Gson instances are thread-safe.
	 */
	private static final Gson gson = SerializationUtils.createGsonSerializer().create();

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale, HttpServletResponse response, HttpServletRequest request) {

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		// Anonymous tokens also report authenticated, so the instanceof test keeps anonymous
		// visitors on the login page; the redirect returns before any security headers are added.
		if (auth != null && auth.isAuthenticated() && !(auth instanceof AnonymousAuthenticationToken))
			return new ModelAndView("redirect:/");

		addSecurityHeaders(response::addHeader);

		Pair<CanTryResponseDto, CanUseDefaultCredentialsResponse> loginAttemptState = collectLoginAttemptState(request, response);

		BmrModeInfoDto bmrModeInfoDto = getBmrModeInfoDto(request);
		boolean registerAccountCompleted = registrationService.isRegisterAccountCompleted();

		boolean validateAwsEc2Instance = configurationInfoService.getLocalEc2InstanceId() != null;

		boolean forceUserToAgree = isForceUserToAgree();

		// credentialsConfigured is the negation of the default-credentials answer, so isPossible
		// false yields true. mode is "BMR" only when BMR parameters were parsed.
		// loginMustToAgreeEula holds only for the backup-as-a-service license type. No licensing
		// snapshot is passed.
		return modelAndViewFactory.create("loginView", true, CollectionUtils.map(
				"credentialsConfigured", !loginAttemptState.getTwo().isPossible(),

				"defaultLogin", null,
				"eulaMustAgree", forceUserToAgree,
				"mustRegisterProduct", !registerAccountCompleted,
				"validateAwsEc2Instance", validateAwsEc2Instance,
				"canLogin", gson.toJson(loginAttemptState.getOne()),
				"mode", bmrModeInfoDto == null ? null : "BMR",
				"bmrModeInfo", DefaultModelAndView.encodeObject(bmrModeInfoDto),
				"loginMustToAgreeEula",LicensingConstants.TYPE.BACKUP_AS_A_SERVICE.equals(licensingService.getLicenseType())
												   ), null);
	}

	/**
	 * Returns a DTO only when the mode parameter equals BMR ignoring case, e.g. mode=bmr, filled
	 * with the mpwd and infos parameters as given, which may be null; any other or missing mode
	 * yields null.
	 */
	private static BmrModeInfoDto getBmrModeInfoDto(HttpServletRequest request) {
		BmrModeInfoDto bmrModeInfoDto = null;
		if("BMR".equalsIgnoreCase(request.getParameter("mode"))) {
			bmrModeInfoDto = new BmrModeInfoDto()
					.setMpwd(request.getParameter("mpwd"))
					.setInfos(request.getParameter("infos"));
		}
		return bmrModeInfoDto;
	}

	private Pair<CanTryResponseDto, CanUseDefaultCredentialsResponse> collectLoginAttemptState(HttpServletRequest request, HttpServletResponse response) {
		// The client address and the request form a CallMetadata whose call identifier is passed
		// to both the login and the two-factor throttling checks.
		String addressFromRequest = ExtDirectWebUtils.getAddressFromRequest(new WrappedHttpRequestImpl(request));
		CallMetadata callMetadata = new CallMetadata(request, response, addressFromRequest);
		CanUseDefaultCredentialsResponse defaultCredentialsResponse;
		CanTryResponse canTryResponse;
		try {
			defaultCredentialsResponse = authenticationService.canUseDefaultCredentials();
			canTryResponse = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.LOGIN, callMetadata.getCallIdentifier());
		} catch (AuthenticationServiceException e) {
			canTryResponse = new CanTryResponse(false, 0, 0);
			defaultCredentialsResponse = new CanUseDefaultCredentialsResponse();
			alerter.error(e);
		}
		CanTryResponseDto canTryResponseDto = new CanTryResponseDto()
				.setIsLogin(sessionBindingListener.isLoggedIn())
				.setIsPossible(canTryResponse.isPossible())
				.setFailedAttempts(canTryResponse.getFailedAttempts())
				.setWaitTimeLeft(canTryResponse.getSecondsLeft());

		// The two-factor check sits outside the try block, so any exception from it is not caught
		// here.
		CanTryResponse canTryResponse2fa = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.LOGIN_2FA, callMetadata.getCallIdentifier());
		canTryResponseDto
				.setIsPossible2fa(canTryResponse2fa.isPossible())
				.setFailedAttempts2fa(canTryResponse2fa.getFailedAttempts())
				.setWaitTimeLeft2fa(canTryResponse2fa.getSecondsLeft());

		return new ImmutablePair<>(canTryResponseDto, defaultCredentialsResponse);
	}

	/**
	 * True only when the must-agree setting is true and the agreed setting is false, and both
	 * default to false when unset. So must=true with agreed unset forces agreement, while
	 * must=false never does.
	 */
	private boolean isForceUserToAgree() {
		boolean forceUserToAgree  = false;
		boolean mustAgree = settingsService.getBooleanValue("system.licensing.eula.must.agree", false);
		if (mustAgree) {
			boolean agreed = settingsService.getBooleanValue("system.licensing.eula.agreed", false);
			if (!agreed) {
				forceUserToAgree =  true;
			}
		}
		return forceUserToAgree;
	}
}
