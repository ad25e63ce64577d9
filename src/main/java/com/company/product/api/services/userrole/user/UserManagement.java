package com.company.product.api.services.userrole.user;

import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.ui.api.filter.ListResponse;

/**
 * The console's management of the local users of the caller's tenant.
 */
public interface UserManagement {

    ListResponse<UserDto> getUsers() throws UserManagementException;

    /**
     * Creates the user (no id) or edits it; returns it as saved, without its password.
     */
    UserDto saveUser(UserDto user) throws UserManagementException;

    void removeUsers(Long... ids) throws UserManagementException;

    /**
     * Switches two-factor sign-in on or off for the users; their two-factor set-up starts anew at their next sign-in.
     */
    void enableTwoFa(boolean enable, Long... ids) throws UserManagementException;

    /**
     * Enables or disables the users; a disabled user is refused at sign-in.
     */
    void enableUsers(boolean enable, Long... ids) throws UserManagementException;
}
