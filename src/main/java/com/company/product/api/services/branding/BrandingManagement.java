package com.company.product.api.services.branding;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.branding.dto.BrandingInfoHolderDto;
import com.company.product.api.services.branding.dto.ImageAttributeDto;
import com.company.product.api.services.branding.dto.ImageSessionStateDto;

import java.io.File;
import java.util.Map;

/**
 * The console's branding page: texts, colors and images of the product. Images are uploaded
 * into an image session (createSession, attachImageToSession per bucket, getSessionState) and
 * made current by applyBranding, which closes the session.
 */
public interface BrandingManagement {

    boolean isConfigured();

    BrandingInfoHolderDto getConfiguration() throws BrandingManagementException;

    /**
     * The size and dimensions of the current images, by bucket index.
     */
    Map<String, ImageAttributeDto> getImageAttributes() throws BrandingManagementException;

    void resetConfiguration() throws BrandingManagementException;

    void saveConfiguration(BrandingInfoHolderDto brandingInfo) throws BrandingManagementException;

    void applyBranding(String sessionUuid) throws BrandingManagementException;

    String createSession() throws BrandingManagementException;

    ImageSessionStateDto getSessionState(String sessionUuid) throws BrandingManagementException;

    void attachImageToSession(String sessionUuid, Integer bucketIndex, ApiConstants.BRANDING_RESIZE_TYPE resizeType, File file)
            throws BrandingManagementException;

    void closeSession(String sessionUuid) throws BrandingManagementException;
}
