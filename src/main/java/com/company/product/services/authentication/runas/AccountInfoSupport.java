package com.company.product.services.authentication.runas;

import com.company.product.services.authentication.model.AccountInfo;

/**
 * An authentication token that carries the account (user and tenant) it stands for.
 */
public interface AccountInfoSupport {

  AccountInfo getAccountInfo();

  void setAccountInfo(AccountInfo accountInfo);
}
