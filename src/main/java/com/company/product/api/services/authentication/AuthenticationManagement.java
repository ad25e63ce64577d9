package com.company.product.api.services.authentication;

import com.company.product.api.services.authentication.dto.CanTryResponseDto;
import com.company.product.api.services.authentication.dto.CredentialsResetResultDto;
import com.company.product.api.services.authentication.dto.DefaultCredentialsDto;
import com.company.product.api.services.authentication.dto.LoggedUserDto;
import com.company.product.api.services.authentication.dto.LoginResultDto;

import java.io.File;

/**
 * Sign-in, sign-out and credentials through the Ext Direct router. Open to visitors who have not signed in.
 */
public interface AuthenticationManagement {

    /**
     * Signs in with login and password; a null login signs in with the default credentials (first run).
     */
    LoginResultDto login(String username, String password) throws AuthenticationManagementException;

    /**
     * The second sign-in step: the code of the authenticator app, or (emailCode) the code sent by email, or one of the
     * backup codes given when the first code confirmed the set-up.
     */
    LoginResultDto loginWithTwoFa(String keyCode, boolean emailCode) throws AuthenticationManagementException;

    /**
     * Signs in the pending user without the two-factor set-up, when the sign-in answer allowed to skip it.
     */
    LoginResultDto loginWithoutTwoFa() throws AuthenticationManagementException;

    /**
     * The signed-in user's two-factor sheet (user, secret, QR code and backup codes), as an HTML download.
     */
    File getTwoFaBackupCodeReport() throws AuthenticationManagementException;

    /**
     * Sends a sign-in code to the signed-in (pending) user's email address.
     */
    void sendTwoFaCodeByEmail() throws AuthenticationManagementException;

    void logout() throws AuthenticationManagementException;

    boolean isLogged() throws AuthenticationManagementException;

    /**
     * The signed-in user, null for a visitor.
     */
    LoggedUserDto getLoggedUser() throws AuthenticationManagementException;

    DefaultCredentialsDto getDefaultCredentialsState() throws AuthenticationManagementException;

    /**
     * First run: gives the only user (which has no password yet) its login, password and details.
     */
    void configureDefaultCredentials(String fullName, String login, String email, String password)
            throws AuthenticationManagementException;

    /**
     * Whether the caller may try to sign in now (lockout counters).
     */
    CanTryResponseDto canLogin() throws AuthenticationManagementException;

    CredentialsResetResultDto initiateCredentialsReset(String loginOrEmail, boolean viaEmail)
            throws AuthenticationManagementException;

    CredentialsResetResultDto finishCredentialsReset(String token) throws AuthenticationManagementException;
}
