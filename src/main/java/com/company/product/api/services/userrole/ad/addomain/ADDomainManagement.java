package com.company.product.api.services.userrole.ad.addomain;

import com.company.product.api.services.userrole.ad.addomain.dto.ADDomainDto;
import com.company.product.api.services.userrole.ad.addomain.dto.ADDomainShortDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * The console's management of the Active Directory domains users sign in from.
 */
public interface ADDomainManagement {

    ListResponse<ADDomainDto> getListADDomains(ListRequest request) throws ADDomainManagementException;

    /**
     * The most recently added enabled domain, null when there is none.
     */
    ADDomainDto getADConfiguration() throws ADDomainManagementException;

    boolean isActiveDirectoryBeingSync() throws ADDomainManagementException;

    boolean isADConfigurationEstablishedBefore() throws ADDomainManagementException;

    /**
     * Tests the connection to the domain and the groups to integrate.
     */
    boolean connectAD(ADDomainDto instance) throws ADDomainManagementException;

    void saveDomain(String currentDomainName, ADDomainDto instance) throws ADDomainManagementException;

    void removeDomains(Long... ids) throws ADDomainManagementException;

    void disableADDomains(boolean enable, Long... ids) throws ADDomainManagementException;

    boolean isDomainNameExist(String adDomainName) throws ADDomainManagementException;

    List<ADDomainShortDto> getAllADDomains() throws ADDomainManagementException;

    int countTotalADDomains() throws ADDomainManagementException;
}
