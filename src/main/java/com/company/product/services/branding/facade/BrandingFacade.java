/*
 * Exposes branding management as a remote API allowed only for the master tenant. It covers
 * reading and saving the branding configuration, reporting image attributes, and running image
 * processing sessions identified by a uuid string. Each method checks its arguments and then
 * delegates: reads go to the branding resolver, while changes and session work go to the branding
 * service. Values are converted between API DTOs and service models through the private toDto
 * helpers and a chained BrandingInfo. Service failures inside the try blocks are wrapped in
 * BrandingManagementException. In saveConfiguration, applyBranding, getSessionState and
 * closeSession the argument checks run before the try, so their failures are not wrapped.
 */
package com.company.product.services.branding.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.branding.BrandingManagement;
import com.company.product.api.services.branding.BrandingManagementException;
import com.company.product.api.services.branding.dto.BrandingInfoHolderDto;
import com.company.product.api.services.branding.dto.ImageAttributeDto;
import com.company.product.api.services.branding.dto.ImageSessionStateDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.branding.core.BrandingFormats;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.core.BrandingService;
import com.company.product.services.branding.core.call.AttachImageToSessionRequest;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.core.model.ImageAttribute;
import com.company.product.services.branding.core.model.ImageSessionState;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * {@link BrandingManagement} implementation.
 */
@Service
@RemotingApiAction(BrandingManagement.class)
public class BrandingFacade implements BrandingManagement
{
	// =================================================================================================================
	// DEPENDENCIES

	@Autowired
	private BrandingResolver brandingResolver;

	/**
	 * Handles every write and all session work; the resolver above only serves the configuration
	 * reads and the raw image paths.
	 */
	@Autowired
	private BrandingService brandingService;

	// =================================================================================================================
	// INTERFACE CONTRACT / IMPLEMENTATION

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured("PERMISSION_VIEW_BRANDING")
	public boolean isConfigured()
    {
		return brandingResolver.isConfigured();
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured("PERMISSION_VIEW_BRANDING")
    public BrandingInfoHolderDto getConfiguration() throws BrandingManagementException
    {
		return toDto(brandingResolver.getWebSettings());
	}

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_BRANDING")
    public Map<String, ImageAttributeDto> getImageAttributes() throws BrandingManagementException
    {
        try
        {
            // The resolver's raw image paths go to the service, which returns attributes keyed by
            // index; each attribute is converted to a DTO under the same key.
            Map<String, ImageAttribute> imageProperties = brandingService.getImageProperties(brandingResolver.getRawImagePaths());

            Map<String, ImageAttributeDto> result = new HashMap<>();
            for (String index : imageProperties.keySet())
                result.put(index, toDto(imageProperties.get(index)));

            return result;
        }
        catch (Throwable t)
        {
            // Throwable is caught, so even errors reach the caller as BrandingManagementException.
            throw new BrandingManagementException(t);
        }
    }

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured("PERMISSION_MANAGE_BRANDING")
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_USE_BRANDING, value = true)
	public void resetConfiguration() throws BrandingManagementException
    {
		brandingService.resetBrandingSettings();
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured("PERMISSION_MANAGE_BRANDING")
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_USE_BRANDING, value = true)
	public void saveConfiguration(BrandingInfoHolderDto brandingInfo) throws BrandingManagementException
    {
        // These checks run before the try block, so a bad value surfaces as its own exception
        // rather than a BrandingManagementException, and nothing is saved.
        ValidationUtils.assertNotNull(brandingInfo, "common.error.empty.value", "brandingInfo");
        // Every colour goes through the RGB triplet check, which has no null or empty shortcut
        // here, unlike the opacity check below.
        assertValidRgbTriplet(brandingInfo.getHeaderFooterColor(), "headerFooterColor");
        assertValidRgbTriplet(brandingInfo.getMainBodyColor(), "mainBodyColor");
        assertValidRgbTriplet(brandingInfo.getNavBgColor(), "navBgColor");
        assertValidRgbTriplet(brandingInfo.getNavActiveItemBgColor(), "navActiveItemBgColor");
        assertValidRgbTriplet(brandingInfo.getNavActiveItemColor(), "navActiveItemColor");
        assertValidRgbTriplet(brandingInfo.getNavActiveAccentBgColor(), "navActiveAccentBgColor");
        assertValidRgbTriplet(brandingInfo.getNavItemColor(), "navItemColor");
        // Opacities that are null or empty are skipped; any other value must match the opacity
        // pattern.
        assertValidOpacity(brandingInfo.getHeaderFooterOpacity(), "headerFooterOpacity");
        assertValidOpacity(brandingInfo.getMainBodyOpacity(), "mainBodyOpacity");

        try
        {
            // Copies all twenty fields into the service model, mirroring the BrandingInfo-to-DTO
            // toDto; a field missing from either place is lost on save or on read.
            BrandingInfo request = new BrandingInfo()
                    .setBookmarkIconPath(brandingInfo.getBookmarkIconPath())
                    .setLogoPath(brandingInfo.getLogoPath())
                    .setBgPath(brandingInfo.getBgPath())
                    .setFooterLogoPath(brandingInfo.getFooterLogoPath())
                    .setTenantLogoPath(brandingInfo.getTenantLogoPath())
                    .setProductTitle(brandingInfo.getProductTitle())
                    .setCompanyTitle(brandingInfo.getCompanyTitle())
                    .setWebsiteUrl(brandingInfo.getWebsiteUrl())
                    .setContactEmail(brandingInfo.getContactEmail())
                    .setSupportEmail(brandingInfo.getSupportEmail())
                    .setContactPhone(brandingInfo.getContactPhone())
                    .setHeaderFooterColor(brandingInfo.getHeaderFooterColor())
                    .setHeaderFooterOpacity(brandingInfo.getHeaderFooterOpacity())
                    .setMainBodyColor(brandingInfo.getMainBodyColor())
                    .setMainBodyOpacity(brandingInfo.getMainBodyOpacity())
                    .setNavBgColor(brandingInfo.getNavBgColor())
                    .setNavActiveItemBgColor(brandingInfo.getNavActiveItemBgColor())
                    .setNavActiveItemColor(brandingInfo.getNavActiveItemColor())
                    .setNavActiveAccentBgColor(brandingInfo.getNavActiveAccentBgColor())
                    .setNavItemColor(brandingInfo.getNavItemColor());

            brandingService.saveBrandingConfiguration(request);
        }
        catch (Exception e)
        {
            throw new BrandingManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_BRANDING")
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_USE_BRANDING, value = true)
    public void applyBranding(String sessionUuid) throws BrandingManagementException
    {
        // An empty uuid is rejected here, before any call to the service.
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");

        try
        {
            brandingService.applyBranding(sessionUuid);
        }
        catch (Exception e)
        {
            throw new BrandingManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_PROCESS_IMAGES")
    @SuppressWarnings("deprecation")
    public String createSession() throws BrandingManagementException
    {
        try
        {
            return brandingService.createImageProcessingSession();
        }
        catch (Throwable t)
        {
            throw new BrandingManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_PROCESS_IMAGES")
    public ImageSessionStateDto getSessionState(String sessionUuid) throws BrandingManagementException
    {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");

        try
        {
            // A null state from the service is returned to the caller as null, not turned into an
            // error.
            ImageSessionState state = brandingService.getStateAndProlong(sessionUuid);
            return state == null ? null : toDto(state);
        }
        catch (Exception e)
        {
            throw new BrandingManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_PROCESS_IMAGES")
    public void attachImageToSession(String sessionUuid, Integer bucketIndex, ApiConstants.BRANDING_RESIZE_TYPE resizeType, File file) throws BrandingManagementException
    {
        try
        {
            // Unlike the other methods, these checks sit inside the try, so a failed check also
            // deletes the uploaded file and is wrapped like any other failure.
            ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
            ValidationUtils.assertNotNull(resizeType, "common.error.empty.value", "resizeType");
            // bucketIndex is checked by ValidationUtils against the bounds 0 and 5.
            ValidationUtils.assertInRange(bucketIndex, 0, 5, "common.error.valid.number.range", "bucketIndex");

            // The API resize enum is mapped to the service enum by DtoHelperService, and the
            // request is flagged async before it is handed to the service.
            AttachImageToSessionRequest request = (AttachImageToSessionRequest) new AttachImageToSessionRequest()
                    .setFile(file)
                    .setBucketIndex(bucketIndex)
                    .setSessionUuid(sessionUuid)
                    .setResizeType(DtoHelperService.convertTo(BrandingService.RESIZE_TYPE.class, resizeType))
                    .setAsync(true)
            ;
            brandingService.attachImageToSession(request);
        }
        catch (Throwable t)
        {
            // The uploaded file is deleted on any failure, including failed validation, so
            // rejected uploads do not stay on disk; on success the file is left to the service.
            FileUtils.deleteQuietly(file);

            throw new BrandingManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_PROCESS_IMAGES")
    public void closeSession(String sessionUuid) throws BrandingManagementException
    {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");

        try
        {
            brandingService.closeImageProcessingSession(sessionUuid);
        }
        catch (Exception e)
        {
            throw new BrandingManagementException(e);
        }
    }

    // =================================================================================================================
    // HELPERS

    private static void assertValidRgbTriplet(String value, String fieldName)
    {
        // There is no null or empty shortcut here; the field name is passed into the localised
        // error message.
        if (!BrandingFormats.isValidRgbTriplet(value))
            throw new IllegalArgumentException(Lang.get("common.error.invalid.color", fieldName));
    }

    private static void assertValidOpacity(String value, String fieldName)
    {
        if (value == null || value.isEmpty())
            return;

        // Non-empty values must match the OPACITY pattern in full, because matches() requires the
        // whole string to match.
        if (!BrandingFormats.OPACITY.matcher(value).matches())
            throw new IllegalArgumentException(Lang.get("common.error.invalid.opacity", fieldName));
    }

    private BrandingInfoHolderDto toDto(BrandingInfo info)
    {
        return new BrandingInfoHolderDto()
                .setBookmarkIconPath(info.getBookmarkIconPath())
                .setLogoPath(info.getLogoPath())
                .setBgPath(info.getBgPath())
                .setFooterLogoPath(info.getFooterLogoPath())
				.setTenantLogoPath(info.getTenantLogoPath())
                .setProductTitle(info.getProductTitle())
                .setCompanyTitle(info.getCompanyTitle())
                .setWebsiteUrl(info.getWebsiteUrl())
                .setContactEmail(info.getContactEmail())
                .setSupportEmail(info.getSupportEmail())
                .setContactPhone(info.getContactPhone())
                .setHeaderFooterColor(info.getHeaderFooterColor())
                .setHeaderFooterOpacity(info.getHeaderFooterOpacity())
                .setMainBodyColor(info.getMainBodyColor())
                .setMainBodyOpacity(info.getMainBodyOpacity())
                .setNavBgColor(info.getNavBgColor())
                .setNavActiveItemBgColor(info.getNavActiveItemBgColor())
                .setNavActiveItemColor(info.getNavActiveItemColor())
                .setNavActiveAccentBgColor(info.getNavActiveAccentBgColor())
                .setNavItemColor(info.getNavItemColor())
                ;
    }

    private ImageSessionStateDto toDto(ImageSessionState state)
    {
        // Both arrays have a fixed length of five and are filled by the loop after being handed to
        // the DTO; any slot beyond the session's image count stays null.
        String[] imagePath = new String[5];
        ImageAttributeDto[] imageAttributeDto = new ImageAttributeDto[5];

        ImageSessionStateDto dto = new ImageSessionStateDto()
                .setImagePath(imagePath)
                .setImageAttributeDto(imageAttributeDto)
                .setUpdated(state.getUpdated())
                .setLastError(state.getLastError())
                .setState(DtoHelperService.convertTo(ImageSessionStateDto.SESSION_STATE.class, state.getState()))
                ;

        String[] allImagePaths = state.getAllImagePaths();
        for (int i = 0; i < allImagePaths.length; i++)
        {
            // Each stored path is converted to a web path, and size, height and width are read for
            // the same index; for example, with three images, slots 0 to 2 are filled and slots 3
            // and 4 stay null.
            imagePath[i] = CommonUtils.userdataToWebPath(allImagePaths[i]);
            imageAttributeDto[i] = new ImageAttributeDto(state.getSize(i), state.getHeight(i), state.getWidth(i));
        }

        return dto;
    }

    private ImageAttributeDto toDto(ImageAttribute image)
    {
        // The constructor takes size, height and width in that order, the same order used in the
        // session state conversion above.
        return new ImageAttributeDto(image.getSize(), image.getHeight(), image.getWidth());
    }

}
