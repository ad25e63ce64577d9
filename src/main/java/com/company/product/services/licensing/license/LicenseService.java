/*
 * Keeps the product's license records: it reads license files with a public key found on the
 * classpath, checks new licenses, stores them as License entities and answers queries about
 * active, previous and trial licenses. init runs findPublicKey once and sets publicKeyPath, which
 * open and openPublicKey then need. validate is meant to run before install. install and
 * updateChildTenantLicense call deactivateAll before activating their record, so each leaves just
 * the one record it saved with active set. A ProductLicense is stored as serialized bytes in
 * License.fullLicense and rebuilt through the private deserialize/serialize pair. Most public
 * methods wrap any failure in LicenseServiceException, except the typed exceptions they rethrow.
 */
package com.company.product.services.licensing.license;

import com.company.product.api.licensing.LicensingApiService;
import com.company.product.api.licensing.LicensingApiServiceException;
import com.company.product.api.licensing.LicensingApiServiceImpl;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.core.operations.LoadStateOperation;
import com.company.product.services.licensing.license.call.UpdateChildTenantLicenseRequest;
import com.company.product.services.licensing.license.exceptions.AlreadyActiveException;
import com.company.product.services.licensing.license.exceptions.InvalidMedException;
import com.company.product.services.licensing.license.exceptions.LicenseServiceException;
import com.company.product.services.licensing.license.exceptions.MtLicenseProhibitedException;
import com.company.product.services.licensing.license.exceptions.TrialAlreadyExistsException;
import com.company.product.services.licensing.license.exceptions.WrongLicenseVersionException;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.FileUtils;
import com.company.product.utils.Utils;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LicenseService {

    /**
     * Takes both message-key logging (l7info with arguments) and error logging for the licensing
     * area.
     */
    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;

    /**
     * Persistence resolver for every License lookup and save in this service, by UUID or by the
     * "active" attribute.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Turns a ProductLicense, plus an optional time worked, into a LicensingState that gives the
     * maintenance-end and expiry checks.
     */
    @Autowired
    private LoadStateOperation loadStateOperation;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Name of the classpath resource directory that findPublicKey searches for key files.
     */
    private static final String KEY_PATH = "license-pk";
    /**
     * File name suffix that findPublicKey's filter accepts, so only files ending in ".bin" count
     * as key candidates.
     */
    private static final String KEY_ENDS = ".bin";

    /**
     * Set once during init; it stays null if the lookup failed, and openPublicKey then throws for
     * every call.
     */
    private FileUtils.ResultingFile publicKeyPath;

    /**
     * Any failure in the key lookup is logged and swallowed, so the bean still starts without a
     * key; the problem only shows later when open or openPublicKey is called.
     */
    @PostConstruct
    private void init() {
        try {
            findPublicKey();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Reads the whole file into memory and hands it to the licensing API with a fresh stream on
     * the public key. A missing key, an unreadable file or a parse failure all come back as
     * LicenseServiceException.
     */
    public ProductLicense open(File licenseFile)
            throws LicenseServiceException {
        try {
            byte[] licenseRaw = Utils.readFile(new FileInputStream(licenseFile));
            InputStream keyStream = openPublicKey();
            LicensingApiService service = new LicensingApiServiceImpl();
            return service.readLicense(licenseRaw, keyStream);
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Runs two checks on a license before it is installed and leaves stored data as it is. The
     * multitenancy check runs only when some license is already active and multitenancy mode is
     * on. The maintenance-end check always runs.
     */
    @Transactional(readOnly = true)
    public void validate(ProductLicense newProductLicense)
            throws WrongLicenseVersionException,
            MtLicenseProhibitedException, InvalidMedException,
            LicenseServiceException {
        try {
            alerter.l7info("services.licensing.validate.starting", new Object[]{newProductLicense.toString()});
            VersionService.getProductVersion()
                    .getShortVersion();

            License activeLicense = getActiveLicense();
            if (activeLicense != null &&
                    MultitenancyInfoService.isMultitenancyModeEnabled()) {

                // An absent property puts no limit on the license. Boolean.parseBoolean is true
                // only for "true" in any case, so a value such as "yes" or "0" counts as false and
                // rejects the license.
                String canUseMt = newProductLicense.getProperties()
                        .get(LicensingConstants.PROPERTY.SYS_CAN_USE_MT.toString());
                if (canUseMt != null) {
                    if (!Boolean.parseBoolean(canUseMt)) {
                        throw new MtLicenseProhibitedException();
                    }
                }
            }

            // The new license has no stored time worked yet, so null is passed for it. The state's
            // maintenance end date is logged before the check, so rejected licenses still show
            // their date.
            LicensingState newLicensingState = loadStateOperation.loadFromHive(null, newProductLicense, null);
            alerter.l7info("services.licensing.validate.actual.med",
                    new Object[]{String.valueOf(newLicensingState.getMaintenanceEndDate())});
            if (newLicensingState.isInvalidMed()) {
                throw new InvalidMedException();
            }

        } catch (MtLicenseProhibitedException | WrongLicenseVersionException | InvalidMedException e) {
            // The typed exceptions pass through unchanged so callers can tell the reasons for
            // rejection apart. Anything else, such as a failure in loadFromHive, is wrapped.
            throw e;
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Looks up the license by UUID. A known trial is refused unless allowTrialLicenseReinstall is
     * set; that check comes before the active check, so an active trial with the flag off gives
     * TrialAlreadyExistsException, not AlreadyActiveException. A known inactive license is
     * reactivated; an unknown one is created. With rollbackFor Throwable, a failed save also
     * undoes the deactivations.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public License install(ProductLicense productLicense, boolean allowTrialLicenseReinstall)
            throws LicenseServiceException,
            AlreadyActiveException, TrialAlreadyExistsException {
        try {
            License license;
            license = gr.getByUuid(License.class, productLicense.getUuid());
            if (license != null) {
                if (LicensingConstants.TYPE.TRIAL.equals(license.getType()) && !allowTrialLicenseReinstall) {
                    throw new TrialAlreadyExistsException(Lang.get("services.licensing.trial.license.exists"));
                } else if (license.getActive()) {
                    throw new AlreadyActiveException();
                } else {
                    // Every other active record is switched off first, inside this same
                    // transaction, so that only this license ends up active.
                    deactivateAll();
                    license.setActive(true);
                    if (LicensingConstants.TYPE.TRIAL.equals(license.getType())) {
                        // A reinstalled trial gets time worked reset to zero and its added time
                        // set to now, in place of the values stored from its earlier use.
                        license
                                .setTimeWorked(0_000_000_000L)
                                .setAdded(DatetimeUtils.getCurrentDatetime());
                    }
                }
            } else {
                // A new record is built inactive by createLicense; the deactivation and activation
                // below follow the same order as the reinstall branch.
                license = createLicense(productLicense);
                deactivateAll();
                license.setActive(true);
            }
            gr.save(license);
            return license;
        } catch (TrialAlreadyExistsException | AlreadyActiveException e) {
            throw e;
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Builds a child-tenant license from the master license in the request: the copy gets the
     * request's owner name, moved expiration properties and new unit allocations. It then updates
     * or creates the record under the copy's UUID and makes it the only active one. Any failure,
     * such as an unsupported limit mode, rolls back and surfaces as LicenseServiceException.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateChildTenantLicense(UpdateChildTenantLicenseRequest request)
            throws LicenseServiceException {

        try {
            ProductLicense newProductLicense = ProductLicense.copyOf(request.getMasterLicense());
            newProductLicense.setOwnerName(request.getOwnerName());

            updateExpirationDate(newProductLicense, request);
            updateLicenseAllocations(newProductLicense, request);

            License license = gr.getByUuid(License.class, newProductLicense.getUuid());
            if (license != null) {
                // An existing record only gets its serialized bytes replaced; its type, added time
                // and time worked keep their stored values.
                license.setFullLicense(serialize(newProductLicense));
            } else {
                license = createLicense(newProductLicense);
            }
            // Unlike install, this method does not care whether the record was already active; it
            // always deactivates all records and then reactivates this one.
            deactivateAll();
            license.setActive(true);
            gr.save(license);

        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Values are read from the request's master property map, keyed by enum, not from the copied
     * license. For example, a master EXPIRATION_DAYS of 30 becomes the string "30" under
     * CHILD_TENANT_EXPIRATION_DAYS, and EXPIRATION_DAYS itself is set to null; a missing master
     * value stores null under the child key.
     */
    private void updateExpirationDate(ProductLicense newProductLicense, UpdateChildTenantLicenseRequest request) {
        Map<LicensingConstants.PROPERTY, Object> masterProps = request.getMasterProps();
        newProductLicense.getProperties().put(
                String.valueOf(LicensingConstants.PROPERTY.CHILD_TENANT_EXPIRATION_DAYS),
                (masterProps.get(LicensingConstants.PROPERTY.EXPIRATION_DAYS) != null
                        ? String.valueOf(masterProps.get(LicensingConstants.PROPERTY.EXPIRATION_DAYS))
                        : null)
        );
        newProductLicense.getProperties().put(
                String.valueOf(LicensingConstants.PROPERTY.CHILD_TENANT_EXPIRATION_DATE),
                (masterProps.get(LicensingConstants.PROPERTY.EXPIRATION_DATE) != null
                        ? String.valueOf(masterProps.get(LicensingConstants.PROPERTY.EXPIRATION_DATE))
                        : null)
        );
        // The plain expiration keys are nulled after the child keys are written, so the copy keeps
        // its expiration only under the CHILD_TENANT_ keys.
        newProductLicense.getProperties().put(LicensingConstants.PROPERTY.EXPIRATION_DAYS.toString(), null);
        newProductLicense.getProperties().put(LicensingConstants.PROPERTY.EXPIRATION_DATE.toString(), null);
    }

    /**
     * Writes the request's unit counts into the copy's properties as strings. Which count keys are
     * used depends on the master's TARGET_LIMIT_MODE. Each Integer read here, apart from the two
     * protected-VM counts, must be non-null, since calling toString on null throws
     * NullPointerException, which the caller wraps.
     */
    private void updateLicenseAllocations(
            ProductLicense newProductLicense,
            UpdateChildTenantLicenseRequest request) {

        Map<String, String> newProperties = newProductLicense.getProperties();
        Integer unitsShared = request.getUnitsShared();
        Integer unitsSharedForRtr = request.getUnitsSharedForRtr();
        Integer unitsSharedForMonitoring = request.getUnitsSharedForMonitoring();

        // A null mode makes the switch throw NullPointerException; a mode other than SOCKET or VM
        // throws FeatureNotSupportedException. In both cases nothing is saved, because the
        // caller's transaction rolls back.
        switch (((LicensingConstants.LIMIT_MODE) request.getMasterProps()
                .get(LicensingConstants.PROPERTY.TARGET_LIMIT_MODE))) {
            case SOCKET:
                newProperties.put(LicensingConstants.PROPERTY.SOCKET_COUNT.toString(),
                        unitsShared.toString());
                newProperties.put(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR.toString(),
                        unitsSharedForRtr.toString());
                newProperties.put(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_MONITORING.toString(),
                        unitsSharedForMonitoring.toString());
                // The protected-VM counts are optional and are only written in socket mode; if the
                // request leaves one out, the copy keeps the master's value for it.
                if (request.getProtectedVms() != null) {
                    newProperties.put(LicensingConstants.PROPERTY.PROTECTED_VM_COUNT.toString(),
                            request.getProtectedVms().toString());
                }
                if (request.getProtectedVmsForRtr() != null) {
                    newProperties.put(LicensingConstants.PROPERTY.PROTECTED_VM_COUNT_FOR_RTR.toString(),
                            request.getProtectedVmsForRtr().toString());
                }
                break;
            case VM:
                newProperties.put(LicensingConstants.PROPERTY.VM_COUNT.toString(),
                        unitsShared.toString());
                newProperties.put(LicensingConstants.PROPERTY.VM_COUNT_FOR_RTR.toString(),
                        unitsSharedForRtr.toString());
                newProperties.put(LicensingConstants.PROPERTY.VM_COUNT_FOR_MONITORING.toString(),
                        unitsSharedForMonitoring.toString());
                break;
            default:
                throw new FeatureNotSupportedException();
        }

        // The workload and NAS counts below are written whatever the limit mode is.
        newProperties.put(LicensingConstants.PROPERTY.EC2_INSTANCE_COUNT.toString(),
                request.getUnitsEc2Instance().toString());
        newProperties.put(LicensingConstants.PROPERTY.PHYSICAL_SERVER_COUNT.toString(),
                request.getUnitsPhysicalServer().toString());
        newProperties.put(LicensingConstants.PROPERTY.PHYSICAL_WORKSTATION_COUNT.toString(),
                request.getUnitsPhysicalWorkstation().toString());
        newProperties.put(LicensingConstants.PROPERTY.OFFICE365_USER_COUNT.toString(),
                request.getUnitsOffice365User().toString());
        newProperties.put(LicensingConstants.PROPERTY.ORACLE_DATABASE_COUNT.toString(),
                request.getUnitsOracleDatabase().toString());
        newProperties.put(LicensingConstants.PROPERTY.TOTAL_NAS_SIZE.toString(),
                request.getUnitsNasSize().toString());
        newProperties.put(LicensingConstants.PROPERTY.TOTAL_NAS_SIZE_SUBSCRIPTION.toString(),
                request.getUnitsNasSizeSubscription().toString());
    }

    /**
     * Returns the record whose active flag is true, or null when there is none; validate and other
     * callers depend on that null.
     */
    @Transactional(readOnly = true)
    public License getActiveLicense()
            throws LicenseServiceException {
        try {
            return (License) gr.getSingleByAttribute(
                    License.class,
                    null,
                    "active",
                    true);
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Overwrites the stored time worked with the given value rather than adding to it. When no
     * license is active, the call does nothing.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateTimeWorkedForActiveLicense(long timeWorked)
            throws LicenseServiceException {
        try {
            License activeLicense = (License) gr.getSingleByAttribute(
                    License.class,
                    null,
                    "active",
                    true);
            if (activeLicense != null) {
                activeLicense.setTimeWorked(timeWorked);
                gr.save(activeLicense);
            }
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Returns the active record rebuilt into a ProductLicense, or null when there is none; a
     * failure to deserialize is wrapped like a query failure.
     */
    @Transactional(readOnly = true)
    public ProductLicense getActiveProductLicense()
            throws LicenseServiceException {
        try {
            License license = (License) gr.getSingleByAttribute(
                    License.class,
                    null,
                    "active",
                    true);
            return license == null ? null : deserialize(license);
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean hasActiveProductLicense() throws LicenseServiceException {
        try {
            return gr.getSingleByAttribute(
                    License.class,
                    null,
                    "active",
                    true) != null;
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Scans inactive licenses from the most recently added down and returns the first that is
     * still usable, or null. Trial, beta and promo licenses are skipped, and free ones too unless
     * the system.licensing.try.full.license.flag setting is true. A license is also skipped if its
     * state, computed with its stored time worked, has an invalid maintenance end or a negative
     * expiresIn.
     */
    @Transactional(readOnly = true)
    public ProductLicense findPreviousLicense()
            throws LicenseServiceException {
        try {
            List<License> licenses = gr.getMultipleByAttribute(
                    License.class,
                    Restriction.desc("added"),
                    "active",
                    false);
            alerter.l7info("services.license.find.previous.license",
                    new Object[]{licenses.size()});
            boolean tryFullFlag = settingsService
                    .getBooleanValue("system.licensing.try.full.license.flag", false);
            for (License license : licenses) {
                ProductLicense productLicense = deserialize(license);
                // The resolved type is used only in the log messages below, not in the filtering.
                LicensingConstants.TYPE type = LicensingUtils.resolveType(
                        productLicense.getRawType(),
                        productLicense.getProperties());
                if (productLicense.isTrial() ||
                        (productLicense.isFree() && !tryFullFlag) ||
                        productLicense.isBeta() ||
                        productLicense.isPromo() ||
                        license.getActive()) {
                    alerter.l7info("services.license.find.invalid1",
                            new Object[]{
                                    type,
                                    productLicense.getProductVersion(),
                                    productLicense.getPurpose(),
                                    productLicense.getVendor(),
                                    productLicense.getOwnerName()});
                    continue;
                } else {
                    // Unlike validate, the stored time worked is passed here, so the expiry check
                    // covers how long the license was already used.
                    LicensingState licensingState = loadStateOperation.loadFromHive(
                            null,
                            productLicense,
                            license.getTimeWorked());
                    if (licensingState.isInvalidMed()) {
                        alerter.l7info("services.license.find.invalid2",
                                new Object[]{
                                        type,
                                        productLicense.getProductVersion(),
                                        productLicense.getPurpose(),
                                        productLicense.getVendor(),
                                        productLicense.getOwnerName()});
                        continue;
                    } else if (licensingState.getExpiresIn() < 0) {
                        alerter.l7info("services.license.find.invalid3",
                                new Object[]{
                                        type,
                                        productLicense.getProductVersion(),
                                        productLicense.getPurpose(),
                                        productLicense.getVendor(),
                                        productLicense.getOwnerName(),
                                        licensingState.getTimeWorkedMillis()});
                        continue;
                    }
                    alerter.l7info("services.license.find.valid",
                            new Object[]{
                                    type,
                                    productLicense.getProductVersion(),
                                    license.getAdded(),
                                    productLicense.getPurpose(),
                                    productLicense.getVendor(),
                                    productLicense.getOwnerName(),
                                    productLicense.getUuid()});
                    return productLicense;
                }
            }
            alerter.l7info("services.license.find.no.valid", new Object[]{});
            return null;
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Has no transaction of its own; install and updateChildTenantLicense call it inside theirs,
     * so these saves commit or roll back with the caller's work.
     */
    void deactivateAll() {
        List<License> list = gr.getMultipleByAttribute(
                License.class,
                null,
                "active",
                true);
        for (License license : list) {
            license.setActive(false);
            gr.save(license);
        }
    }

    /**
     * Counts every stored License record, whether active or not.
     */
    public Integer getCount() {
        return gr.getInstanceCount(License.class);
    }

    /**
     * Deserializes raw license bytes with the same API call and the same true flag that the
     * private entity overload uses.
     */
    public ProductLicense deserialize(byte[] license)
            throws LicensingApiServiceException {
        LicensingApiService service = new LicensingApiServiceImpl();
        return service.deserialize(license, true);
    }

    /**
     * Picks the trial among inactive licenses with the earliest added time. For example, with
     * trials added on day 5 and day 1, the descending list gives day 5 first, then day 1 replaces
     * it because it is earlier. On equal times the one met first is kept. Only a failure to
     * deserialize is wrapped; a query failure propagates as it is.
     */
    @Transactional(readOnly = true)
    public Optional<ProductLicense> getInactiveTrialProductLicenseFromDatabase()
            throws LicenseServiceException {
        License defaultTrialLicence = null;
        List<License> licenses = gr.getMultipleByAttribute(
                License.class,
                Restriction.desc("added"),
                "active",
                false);
        for (License license : licenses) {
            if (LicensingConstants.TYPE.TRIAL.equals(license.getType())) {
                if (defaultTrialLicence == null) {
                    defaultTrialLicence = license;
                } else {
                    if (license.getAdded().isBefore(defaultTrialLicence.getAdded())) {
                        defaultTrialLicence = license;
                    }
                }
            }
        }
        if (defaultTrialLicence != null) {
            try {
                return Optional.of(deserialize(defaultTrialLicence));
            } catch (Throwable t) {
                throw new LicenseServiceException(t);
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * Builds a record that is not yet active, with zero time worked and the current time as added;
     * install and updateChildTenantLicense set it active afterward. Its type is resolved from the
     * raw type and the properties, as in findPreviousLicense.
     */
    private License createLicense(
            ProductLicense productLicense)
            throws LicensingApiServiceException {
        LicensingConstants.TYPE type = LicensingUtils.resolveType(
                productLicense.getRawType(),
                productLicense.getProperties());
        return new License()
                .setUuid(productLicense.getUuid())
                .setActive(false)
                .setTimeWorked(0_000_000_000L)
                .setType(type)
                .setFullLicense(serialize(productLicense))
                .setAdded(DatetimeUtils.getCurrentDatetime());
    }

    ProductLicense deserialize(License license)
            throws LicensingApiServiceException {
        LicensingApiService service = new LicensingApiServiceImpl();
        return service.deserialize(license.getFullLicense(), true);
    }

    private byte[] serialize(ProductLicense license)
            throws LicensingApiServiceException {
        LicensingApiService service = new LicensingApiServiceImpl();
        return service.serialize(license, true);
    }

    /**
     * Opens a new stream on every call, and the caller must close it. A key found inside a
     * classpath location is opened as a resource of the context class loader; otherwise its
     * absolute file path is opened. A resource that is not there gives a null URL, and the
     * resulting NullPointerException is wrapped.
     */
    public InputStream openPublicKey()
            throws LicenseServiceException {
        try {
            if (publicKeyPath == null) {
                throw new LicenseServiceException(Lang.get("services.licensing.open.no.key"));
            }
            InputStream publicKeyFileStream;
            if (publicKeyPath.getLocalPath() != null) {
                URL keyUrl = Thread.currentThread()
                        .getContextClassLoader()
                        .getResource(publicKeyPath.getLocalPath());
                publicKeyFileStream = keyUrl.openStream();
            } else {
                publicKeyFileStream = new FileInputStream(publicKeyPath.getAbsPath());
            }
            return publicKeyFileStream;
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * Delegates to the licensing API to turn encoded key bytes into a PublicKey; its checked
     * exceptions are passed on without wrapping.
     */
    public PublicKey readPublicKey(byte[] key)
            throws NoSuchAlgorithmException,
            NoSuchProviderException,
            InvalidKeySpecException {
        LicensingApiService service = new LicensingApiServiceImpl();
        return service.readPublicKey(key);
    }

    /**
     * Lists the key directory through the context class loader and keeps the first file ending in
     * ".bin", in the order FileUtils.listFiles returns. When no file matches it throws, and init
     * logs the error, leaving publicKeyPath null.
     */
    private void findPublicKey()
            throws IOException,
            LicenseServiceException {
        URL dirUrl = Thread.currentThread()
                .getContextClassLoader()
                .getResource(KEY_PATH);
        List<FileUtils.ResultingFile> pathes = FileUtils.listFiles(
                dirUrl,
                (File dir, String name) -> name.endsWith(KEY_ENDS),
                false);
        if (pathes.isEmpty()) {
            throw new LicenseServiceException(Lang.get("services.licensing.load.no.key"));
        } else {
            publicKeyPath = pathes.getFirst();
        }
    }
}
