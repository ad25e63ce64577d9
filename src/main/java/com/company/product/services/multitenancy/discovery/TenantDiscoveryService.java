/*
 * Creates a tenant from the master side and later updates it. discover is the main path. It
 * reattaches the tenant, checks disk space for a new local tenant's embedded database and
 * allocates licence units. It then creates users and assigns transporters, repositories and
 * inventory, and finally applies the tenant's pending edits and saves it. A failed user,
 * assignment or integration only adds a problem label, reported as one warning at the end, while
 * low space, too few licence units or an unexpected exception end the run with a result code.
 * createEmptyTenant builds the schema of a local tenant's database and applyTenantLogo stores its
 * logo; discover calls neither.
 */
package com.company.product.services.multitenancy.discovery;

import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.core.integration.AbstractHypervisorTenantDiscoveryIntegration;
import com.company.product.services.hypervisor.core.integration.HypervisorTenantDiscoveryIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.exception.LicenseNotEnoughUnits;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.core.call.InventoryTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.discovery.call.AssignRepositoriesResponse;
import com.company.product.services.multitenancy.discovery.call.AssignRepositoryTenantsRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransporterTenantRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersResponse;
import com.company.product.services.multitenancy.discovery.call.DiscoverResponse;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Creates and updates a tenant from the master tenant's side: its database, its users, and the transporters,
 * repositories and inventory of the master tenant it may use. The tenant's pending edits (its "desired" values)
 * are applied when the update succeeds.
 */
@Service
public class TenantDiscoveryService {

    /** Disk space a new embedded tenant database needs at least. */
    public static final long MIN_FREE_SPACE_FOR_NEW_TENANT = 200L * 1024 * 1024;

    /** Where tenant logos are kept, below the data folder. */
    public static final String TENANT_LOGO_FOLDER = "userdata/tenants/logos";

    @Autowired
    private GenericResolver gr;
    @Autowired
    private DatabaseManagementService databaseManagementService;
    @Autowired
    private TenantTransporterDiscoverService tenantTransporterDiscoverService;
    @Autowired
    private TenantRepositoryDiscoverService tenantRepositoryDiscoverService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private LicensingService licensingService;
    /**
     * Event logger for this class; each caught Throwable here is passed to its error method,
     * except in createEmptyTenant, which wraps and rethrows instead.
     */
    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;

    /**
     * Creates the (empty, current schema) database of a new local tenant.
     */
    public void createEmptyTenant(Tenant tenant) throws MultitenancyServiceException {
        // Any Throwable, Errors included, is wrapped in MultitenancyServiceException, so callers
        // see one exception type.
        try {
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tenant.getUuid(), false);
            // Only an embedded database with a known path gets its parent folder created before
            // the scripts run; the result of mkdirs is not checked.
            if (dc.isEmbedded() && dc.getDatabasePath() != null) {
                File folder = new File(dc.getDatabasePath()).getAbsoluteFile().getParentFile();
                if (folder != null) {
                    folder.mkdirs();
                }
            }
            // Runs the Liquibase scripts for this tenant with the current product version as the
            // build; the empty check query looks for a table named EVENTS in either letter case.
            databaseManagementService.runLiquibaseScripts(new RunScriptsRequest()
                    .setDc(dc)
                    .setConfigPath("config/updater.hibernate.cfg.xml")
                    .setEmptyCheckQuery("select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'")
                    .setCurrentBuild(VersionService.getProductVersion().getVersion())
                    .setInitialDbSchemaPath("database-migration/db-initial-3.0.0.xml")
                    .setChangelogDbSchemaPath("database-migration/db-changelog-master.xml"));
            alerter.l7info("services.mt.tenant.database.created", tenant.getName(), tenant.getUuid());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Moves an uploaded logo into the tenants' logo folder; returns its path.
     */
    public String applyTenantLogo(Tenant tenant, File logo) throws IOException {
        // The path is relative, so the folder resolves against the process working directory;
        // mkdirs does nothing when the folder already exists.
        File folder = new File(TENANT_LOGO_FOLDER);
        folder.mkdirs();
        String extension = FilenameUtils.getExtension(logo.getName());
        // The target name is the tenant UUID plus the uploaded file's extension: logo.png for a
        // tenant with UUID abc becomes abc.png, and a file with no extension gets just the UUID.
        // REPLACE_EXISTING overwrites an earlier file of the same name.
        File target = new File(folder, tenant.getUuid() + (StringUtils.isEmpty(extension) ? "" : "." + extension));
        Files.move(logo.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target.getPath();
    }

    /**
     * Creates or updates the tenant as the request says, reporting progress.
     */
    public DiscoverResponse discover(DiscoverTenantRequest request, Tenant tenant, boolean isNew, ProgressListener pl) {
        // The result starts as OK; each early return overwrites it, while failed assignments leave
        // it OK and only set hasProblemAssigning.
        DiscoverResponse response = new DiscoverResponse().setResult(DiscoverResponse.TENANT_DISCOVER_RESULT.OK);
        try {
            // The passed tenant is bound to the resolver again before it is read and changed.
            tenant = gr.reattach(tenant);
            // Space is checked only for a new local tenant; remote tenants and updates skip the
            // check.
            if (isNew && !tenant.isRemoteTenant()) {
                DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tenant.getUuid(), false);
                if (dc.isEmbedded()) {
                    File folder = new File(dc.getDatabasePath()).getAbsoluteFile().getParentFile();
                    // A missing parent folder gives 0, and 0 is treated as unknown. The check
                    // fails only when some space is reported and it is below the minimum: 100 MiB
                    // free returns LOW_SPACE with the 200 MiB requirement, while 0 goes on.
                    long free = folder != null ? folder.getUsableSpace() : 0L;
                    if (free > 0 && free < MIN_FREE_SPACE_FOR_NEW_TENANT) {
                        return response.setResult(DiscoverResponse.TENANT_DISCOVER_RESULT.LOW_SPACE)
                                .setRequiredSpace(MIN_FREE_SPACE_FOR_NEW_TENANT);
                    }
                }
                // Set for every new local tenant that passes the space check, embedded or not; the
                // database itself is not created in this method.
                response.setDatabaseCreated(true);
            }
            // the allocation must fit in the units of the master licence
            LicenseAllocationInfo lai = tenant.getLicenseAllocationInfo();
            // Units are allocated only for local tenants, and for existing ones only when the
            // allocation has pending changes; the desired values are sent, not the current ones.
            if (!tenant.isRemoteTenant() && lai != null && (isNew || lai.hasChanges())) {
                try {
                    licensingService.allocateUnits(tenant.getUuid(), new AllocationInfo(lai.getAllocatedDesired(),
                            lai.getAllocatedProtectedVmsDesired(), lai.getAllocatedEc2InstancesDesired(),
                            lai.getAllocatedPhysicalServersDesired(), lai.getAllocatedPhysicalWorkstationsDesired(),
                            lai.getAllocatedOffice365UsersDesired(), lai.getAllocatedOracleDatabasesDesired(),
                            lai.getAllocatedTotalNasSizeDesired(), lai.getAllocatedForRtrDesired(),
                            lai.getAllocatedProtectedVmsForRtrDesired(), lai.getAllocatedForMonitoringDesired(),
                            lai.getAllocatedTotalNasSizeSubscriptionDesired()));
                } catch (LicenseNotEnoughUnits e) {
                    // Too few units stops the run before any user or assignment is touched and
                    // returns the licensing message as the reason; other licensing failures fall
                    // to the outer catch.
                    return response.setResult(DiscoverResponse.TENANT_DISCOVER_RESULT.LOW_LICENSES).setReason(e.getMessage());
                }
            }
            progress(pl, 10);

            // Labels of the parts that failed; they do not stop the run and are joined into one
            // warning at the end.
            List<String> problems = new ArrayList<>();
            createUsers(tenant, request.getUsers(), problems);
            progress(pl, 25);

            // A null list leaves the tenant's transporters as they are, while an empty list is
            // still passed on; the empty ID list means no repositories are unassigned by this
            // call.
            if (request.getTransporters() != null) {
                AssignTransportersResponse transporters = tenantTransporterDiscoverService.assignTransporters(
                        new AssignTransporterTenantRequest().setTenant(tenant).setTransporters(request.getTransporters())
                                .setUnassignedRepositoryIDs(Collections.emptyList()));
                if (transporters.hasError()) {
                    // Events are raised for the transporters that were blocked by other objects or
                    // failed otherwise, before the problem is recorded.
                    tenantTransporterDiscoverService.generateEventsForTransporterIssues(transporters.getTransporterUnassignedFailed(), tenant);
                    problems.add("transporters");
                }
                // Runs after the assignment whether or not it had errors, so proxied items can
                // point at the tenant's copies of the transporters just assigned.
                reconcileProxyTransporters(tenant, problems);
            }
            progress(pl, 45);

            // As with transporters, a null list leaves the repositories unchanged.
            if (request.getRepositories() != null) {
                AssignRepositoriesResponse repositories = tenantRepositoryDiscoverService.assignRepositories(
                        new AssignRepositoryTenantsRequest().setTenant(tenant).setRepositories(request.getRepositories()));
                if (repositories.hasError()) {
                    problems.add("repositories");
                }
            }
            progress(pl, 65);

            if (request.getInventory() != null) {
                assignInventory(tenant, request.getInventory(), problems);
            }
            progress(pl, 90);

            // The tenant is reattached again after the assignment services and integrations have
            // worked on it, and before the pending edits are applied.
            tenant = gr.reattach(tenant);
            // Pending desired values are applied even when some assignments failed; only an
            // exception or an early return prevents this.
            tenant.applyEditChanges();
            StateInfo stateInfo = tenant.getStateInfo();
            if (stateInfo != null) {
                stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
            }
            gr.save(tenant);
            progress(pl, 100);

            // A failed user bob and failed repositories give the warning text "user bob,
            // repositories".
            if (!problems.isEmpty()) {
                response.setHasProblemAssigning(true);
                alerter.l7warn("services.mt.tenant.update.problems", tenant.getName(), String.join(", ", problems));
            }
            return response;
        } catch (Throwable t) {
            // Any exception ends with OTHER_ERROR and the throwable's description, and no further
            // progress is reported.
            alerter.error(t);
            return response.setResult(DiscoverResponse.TENANT_DISCOVER_RESULT.OTHER_ERROR).setReason(Utils.getDescription(t));
        }
    }

    /**
     * Creates a user for each DTO without an id. Each new user is an enabled administrator of type
     * ADMIN, bound to this tenant and marked for first login. A failure on one user is logged and
     * recorded as "user <login>", and the next DTO is still handled.
     */
    private void createUsers(Tenant tenant, List<UserDto> users, List<String> problems) {
        if (users == null) {
            return;
        }
        for (UserDto dto : users) {
            try {
                if (dto.getId() != null) {
                    continue; // existing users are edited through the user management
                }
                // The constructor gets a random 16-character alphanumeric string. Full name and
                // description become empty strings when null, and the role stays null when no role
                // id is given.
                User user = new User(RandomStringUtils.randomAlphanumeric(16))
                        .setLogin(dto.getLogin())
                        .setFullName(StringUtils.defaultString(dto.getFullName()))
                        .setEmail(dto.getEmail())
                        .setDescription(StringUtils.defaultString(dto.getDescription()))
                        .setType(User.TYPE.ADMIN)
                        .setAdministrator(true)
                        .setState(User.STATE.ENABLED)
                        .setDeleted(false)
                        .setInActiveDomain(false)
                        .setFirstLogin(true)
                        .setLoggedInCount(0)
                        .setTenant(tenant)
                        .setRole(dto.getRoleId() != null ? gr.get(Role.class, dto.getRoleId()) : null)
                        .setAdded(DatetimeUtils.getCurrentDatetime())
                        .setUpdated(DatetimeUtils.getCurrentDatetime())
                        .setTwoFaInfo(new TwoFaInfo().setEnabled(dto.isTwoFaEnabled()));
                // With a null or empty password, no password is set here.
                if (StringUtils.isNotEmpty(dto.getPassword())) {
                    user.updatePassword(dto.getPassword());
                }
                gr.save(user);
            } catch (Throwable t) {
                alerter.error(t);
                problems.add("user " + dto.getLogin());
            }
        }
    }

    /**
     * Stores the requested inventory as JSON on the tenant, then lets each hypervisor type's
     * integration move the tenant from the previous node lists to the new ones. The new JSON is
     * saved before the integrations run, so a failing integration leaves the stored inventory
     * already changed and only adds "inventory <type>" to the problems.
     */
    private void assignInventory(Tenant tenant, TenantInventoryDto inventory, List<String> problems) {
        TenantInventoryReference reference = tenant.getTenantInventoryReference();
        if (reference == null) {
            reference = new TenantInventoryReference().setAdded(DatetimeUtils.getCurrentDatetime());
            tenant.setTenantInventoryReference(reference);
        }
        // The previous inventory is read before it is replaced, and a blank value means there was
        // none. Gson yields a raw Map keyed by hypervisor type value, with list values.
        Map oldInventories = StringUtils.isBlank(reference.getJsonInventories()) ? new LinkedHashMap()
                : SerializationUtils.getSharedGsonInstance().fromJson(reference.getJsonInventories(), Map.class);
        // A null inventory map counts as empty, so every previously stored type is sent with an
        // empty new list and its old nodes.
        Map<String, List> newInventories = inventory.getInventories() != null ? inventory.getInventories() : new LinkedHashMap<>();
        reference.setJsonInventories(SerializationUtils.getSharedGsonInstance().toJson(newInventories))
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        gr.save(tenant);
        for (CommonConstants.HvType hvType : CommonConstants.HvType.values()) {
            List nodes = newInventories.get(hvType.getValue());
            List oldNodes = (List) oldInventories.get(hvType.getValue());
            // Types absent from both maps are skipped, but a type found only in the old map is
            // still sent: old {A:[n1]} and new {} give integration A new nodes [] and old nodes
            // [n1].
            if (nodes == null && oldNodes == null) {
                continue;
            }
            HypervisorTenantDiscoveryIntegration integration =
                    integrationLocatorService.getIntegrations(HypervisorTenantDiscoveryIntegration.class).get(hvType);
            // Types without an integration are skipped, and no problem is recorded for them.
            if (integration == null) {
                continue;
            }
            try {
                integration.assignInventoryToLocalTenant(new InventoryTenantDiscoveryRequest()
                        .setTenantUuid(tenant.getUuid())
                        .setDiscoverNodes(nodes != null ? nodes : new ArrayList<>())
                        .setOldDiscoverNodes(oldNodes != null ? oldNodes : new ArrayList<>()));
            } catch (Throwable t) {
                alerter.error(t);
                problems.add("inventory " + hvType.getValue());
            }
        }
    }

    /**
     * The tenant's copies of items reached through a proxy name the tenant's copy of the master's
     * proxy, now that transporters were given to the tenant.
     */
    private void reconcileProxyTransporters(Tenant tenant, List<String> problems) {
        // Only integrations that extend AbstractHypervisorTenantDiscoveryIntegration are
        // reconciled. Each failing one adds its own "proxy transporters" entry, so the label can
        // appear more than once.
        for (HypervisorTenantDiscoveryIntegration integration
                : integrationLocatorService.getIntegrations(HypervisorTenantDiscoveryIntegration.class).getIntegrations()) {
            try {
                if (integration instanceof AbstractHypervisorTenantDiscoveryIntegration hypervisor) {
                    hypervisor.reconcileProxyTransporters(tenant);
                }
            } catch (Throwable t) {
                alerter.error(t);
                problems.add("proxy transporters");
            }
        }
    }

    /**
     * A null listener is allowed and simply gets no reports.
     */
    private static void progress(ProgressListener pl, int percent) {
        if (pl != null) {
            pl.report(percent);
        }
    }
}
