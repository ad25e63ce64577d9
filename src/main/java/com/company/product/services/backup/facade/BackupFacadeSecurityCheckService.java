/*
 * Spring bean of boolean authorization checks for backup repository operations, each taking the
 * caller's Authentication and a repository id or DTO. Every check first requires a
 * UserAuthenticationToken. All checks except detach and maintenance also require
 * PERMISSION_MANAGE_REPOSITORIES. The checks then consult the licence for the repository type
 * through isLicensed and, when multitenancy mode is enabled, tenant ownership of the stored
 * repository. Repair and space-reclaim checks reuse canAttach, and maintenance reuses canDetach
 * before adding its federated-repository rules.
 */
package com.company.product.services.backup.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.RepairRepositoryRequestDto;
import com.company.product.api.services.backup.dto.RepairSpaceReclaimRequestDto;
import com.company.product.api.services.backup.dto.StartMaintenanceRequestDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service("BackupFacadeSecurityCheckService")
public class BackupFacadeSecurityCheckService {

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private GenericResolver gr;

    /**
     * Decides whether a repository DTO may be created or updated. Example: a new DTO, one without
     * a valid id, of an unlicensed type is refused. An existing DTO of the same unlicensed type is
     * refused only when it uses a detach schedule. For an existing id in multitenancy mode, the
     * method returns the tenant-ownership result directly, in place of the licence outcome.
     */
    public <T extends BackupRepositoryDto> boolean canSave(Authentication authentication, T dto) {

        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;

        boolean isNew = !ValidationUtils.isValidId(dto.getId());

        boolean authorized = true;

        if (authorized && !auth.hasPermission("PERMISSION_MANAGE_REPOSITORIES")) {
            authorized = false;
        }

        if (authorized) {
            // The DTO's type is converted to the model enum so that isLicensed can map it to a
            // licence property.
            boolean isTypeLicensed = isLicensed(DtoHelperService.convertTo(BackupRepository.TYPE.class, dto.getType()));

            if (isNew) {
                authorized = isTypeLicensed;
            } else {
                if (!isTypeLicensed && dto.isUseDetachSchedule()) {
                    authorized = false;
                }
            }

            if (ValidationUtils.isValidId(dto.getId())) {
                if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                    BackupRepository backupRepository = gr.get(BackupRepository.class, dto.getId());

                    ValidationUtils.assertNotNull(backupRepository, "common.no.item", new Object[0]);

                    // A master-tenant user is allowed while the current tenant is the master
                    // tenant, and otherwise only for a repository with no master tenant vid. Other
                    // users are allowed only for repositories that MultiTenantUtils does not
                    // report as assigned.
                    if (AuthenticationInfoService.isCurrentUserMasterTenant()) {
                        return MultitenancyInfoService.isMasterTenant() ? true : backupRepository != null && backupRepository.getMasterTenantVid() == null;
                    } else {
                        return backupRepository != null && !MultiTenantUtils.isAssignedRepository(backupRepository);
                    }
                }
            }
        }

        return authorized;
    }

    /**
     * Requires the permission and a licence for the stored repository's type. In multitenancy
     * mode, while the current tenant is the master tenant, a repository that has a tenant is
     * refused regardless of licence.
     */
    public boolean canAttach(Authentication authentication, Long id) {

        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;

        boolean authorized = true;

        if (authorized && !auth.hasPermission("PERMISSION_MANAGE_REPOSITORIES")) {
            authorized = false;
        }

        if (authorized) {
            BackupRepository backupRepository = gr.get(BackupRepository.class, id);

            ValidationUtils.assertNotNull(backupRepository, "common.no.item", new Object[0]);

            if (backupRepository != null) {
                authorized = isLicensed(backupRepository.getType());
            }

            if (MultitenancyInfoService.isMultitenancyModeEnabled() && backupRepository != null) {
                if (MultitenancyInfoService.isMasterTenant() && backupRepository.getTenant() != null) {
                    return false;
                }
            }
        }

        return authorized;
    }

    /**
     * Only the token type and the tenant rule apply here; no permission or licence is checked. A
     * repository with no tenant passes, and so does any repository outside multitenancy mode.
     */
    public boolean canDetach(Authentication authentication, Long id) {
        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }

        BackupRepository backupRepository = gr.get(BackupRepository.class, id);

        ValidationUtils.assertNotNull(backupRepository, "common.no.item", new Object[0]);

        if (MultitenancyInfoService.isMultitenancyModeEnabled() && backupRepository != null) {
            if (MultitenancyInfoService.isMasterTenant() && backupRepository.getTenant() != null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Applies canDetach, then refuses self-healing on a federated repository and backup
     * verification on a federated repository member. All other requests pass.
     */
    public <T extends StartMaintenanceRequestDto> boolean canStartMaintenance(Authentication authentication, T dto) {
        if (!canDetach(authentication, dto.getId())) {
            return false;
        }

        // The repository is obtained again here because canDetach returns only a boolean.
        BackupRepository backupRepository = gr.get(BackupRepository.class, dto.getId());
        if (backupRepository != null) {
            if (backupRepository.isFederatedRepository() && dto.getSelfHealing())
                return false;

            if (backupRepository.isFederatedRepositoryMember() && dto.getVerifyBackups())
                return false;
        }

        return true;
    }

    /**
     * Same security checks as for {@link BackupFacadeSecurityCheckService#canAttach(Authentication, Long)}
     */
    public <T extends RepairRepositoryRequestDto> boolean canRepair(Authentication authentication, T dto) {
        return canAttach(authentication, dto.getRepositoryId());
    }

    /**
     * Same rule as canRepair, applied to the repository id of a space-reclaim request.
     */
    public boolean canRepairSpaceReclaim(Authentication authentication, RepairSpaceReclaimRequestDto dto) {
        return canAttach(authentication, dto.getRepositoryId());
    }

    /**
     * Maps a repository type to its licence property and asks the licensing service whether it is
     * granted. LOCAL and SAAS share the local-repository property. Any type without a case throws
     * FeatureNotSupportedException, and a null type makes the switch throw NullPointerException.
     */
    private boolean isLicensed(BackupRepository.TYPE type) {
        LicensingConstants.PROPERTY typeProperty = null;
        switch (type) {
            case LOCAL:
            case SAAS: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_LOCAL;
                break;
            }
            case SHARE: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_CIFS;
                break;
            }
            case NFS_SHARE: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_NFS;
                break;
            }
            case AMAZON_EBS: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_EBS;
                break;
            }
            case AMAZON_S3: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_S3;
                break;
            }
            case WASABI: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_WASABI;
                break;
            }
            case AZURE_BLOB: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AZURE_BLOB;
                break;
            }
            case BACKBLAZE: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_BACKBLAZE;
                break;
            }
            case S3_COMPATIBLE: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_S3_COMPATIBLE;
                break;
            }
            case DEDUPLICATION_APPLIANCE: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_DEDUPLICATION_APPLIANCE;
                break;
            }
            case FEDERATED: {
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_FEDERATED;
                break;
            }
            default: {
                throw new FeatureNotSupportedException("type not supported: " + type);
            }
        }

        boolean authorized = licensingService.canDo(typeProperty, true);

        return authorized;
    }


    /**
     * Like canAttach but without the tenant rule: it requires the permission plus a licence for
     * the stored repository's type.
     */
    public boolean canLock(Authentication authentication, Long id) {

        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;

        boolean authorized = true;

        if (authorized && !auth.hasPermission("PERMISSION_MANAGE_REPOSITORIES")) {
            authorized = false;
        }

        if (authorized) {
            BackupRepository backupRepository = gr.get(BackupRepository.class, id);

            ValidationUtils.assertNotNull(backupRepository, "common.no.item", new Object[0]);

            authorized = isLicensed(backupRepository.getType());
        }

        return authorized;
    }

}
