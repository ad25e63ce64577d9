/*
 * Builds a LicensingState for a license, taking time worked and install date either from a stored
 * licensing status or from a Hive snapshot, and falling back to zero time and the current date
 * otherwise. Both public loaders follow the same order: choose time and date, create the state
 * around an empty property map, fill that map from the license in readLicenseProperties, then run
 * postProcessLicenseState. readLicenseProperties turns each raw license value into a typed entry
 * and then applies overrides that depend on maintenance mode and target limit mode.
 * postProcessLicenseState settles limited mode, in multitenancy mode taking the master tenant's
 * state into account.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.MAINTENANCE_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.LicensingConstants.TIMING_MODE;
import com.company.product.api.licensing.LicensingConstants.TYPE;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.hive.HiveLicensingState;
import com.company.product.services.licensing.status.model.LicensingStatus;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Builds the current licensing state from a stored licensing status or from a Hive license snapshot.
 */
@Component
public class LoadStateOperation {

	/**
	 * Receives info and warning messages under message keys, including one warning for each
	 * property value that cannot be read.
	 */
	@Autowired 
	@Qualifier("AlerterLicensing")
	private Alerter alerter;
	
	/**
	 * Number of PROPERTY constants, used as the map's initial capacity; the map is keyed by
	 * PROPERTY, so it never needs more entries than this.
	 */
	private static final int LICENSE_PROPERTY_COUNT = PROPERTY.values().length;


	/**
	 * The status's work time and install date are kept only when a status exists and either there
	 * is no license or the license UUID equals the status's; otherwise time worked is 0. Example:
	 * a status for UUID A with a license of UUID B counts as a new install, so time is 0 and the
	 * install date is now.
	 */
	public LicensingState loadFromState(@N LicensingStatus status, @N ProductLicense license, LicensingState masterTenantState) {
		
		Map<PROPERTY, Object> activeProperties = new HashMap<PROPERTY, Object>(LICENSE_PROPERTY_COUNT);
		
		DateTime licenseInstallDate;
		long timeWorkedMillis = 0;
		
		// With a null status this is false, so a null license gets a null install date and a
		// non-null license gets now.
		if ((status != null) && ((license == null) || license.getUuid().equals(status.getLicenseUuid()))) {
			timeWorkedMillis = status.getWorkTime();
			licenseInstallDate = status.getLicenseInstallDate();
		} else {
			// No license means there is nothing installed, so the install date stays null.
			licenseInstallDate = (license == null) ? null : DatetimeUtils.getCurrentDatetime();
		}
		
		// The map is handed to the state while still empty and is filled by the next call.
		LicensingState licensingState = new LicensingState(license, licenseInstallDate, timeWorkedMillis, activeProperties);		
		
		readLicenseProperties(activeProperties, license);
		// Runs after the properties are read, so its log line and limited-mode update come after
		// every property entry is in place.
		postProcessLicenseState(licensingState, masterTenantState);
		
		return licensingState;
		
	}	
	
    /**
     * Builds the licensing state from the license snapshot stored in Hive. The snapshot's time worked and install
     * date are used only for a trial license with the same UUID; otherwise the given time worked is used.
     * 
     * @param hiveState license snapshot stored in Hive, can be null
     * @param license the license, can be null
     * @param timeWorked the permanent time worked, can be null
     * @return new instance of LicensingState
     */
    public LicensingState loadFromHive(@N HiveLicensingState hiveState, @N ProductLicense license, @N Long timeWorked) {
    	
		// The initial capacity is only a sizing hint; a HashMap grows past 40 entries as needed.
		Map<PROPERTY, Object> activeProperties = new HashMap<PROPERTY, Object>(40);
		
		long timeWorkedMillis = 0;
		// Default install date, replaced only by a trial snapshot that has its own date.
		DateTime licenseInstallDate = (license == null) ? null : DatetimeUtils.getCurrentDatetime();
		
		// The snapshot is restored only for a trial license with the snapshot's UUID. A non-trial
		// license, a different UUID or a missing snapshot falls through to the timeWorked
		// argument.
		if ((hiveState != null) && (license != null) && license.isTrial() && license.getUuid().equals(hiveState.getLicenseUuid())) {
			// A null or non-positive snapshot time becomes 0. Example: -5 gives 0 and 1200 gives
			// 1200.
			timeWorkedMillis = ((hiveState.getTimeWorked() == null) || (hiveState.getTimeWorked() <= 0)) ? 0 : hiveState.getTimeWorked();
			// A snapshot without an install date keeps the current date set above.
			if (hiveState.getInstallDate() != null) {
				licenseInstallDate = hiveState.getInstallDate();
			}
		} else if (timeWorked != null) {
			// A null timeWorked leaves the count at 0.
			timeWorkedMillis = timeWorked;
		}
		
		LicensingState licensingState = new LicensingState(license, licenseInstallDate, timeWorkedMillis, activeProperties);		
		
		readLicenseProperties(activeProperties, license);
		// No master tenant state is passed, so limited mode comes only from this state.
		postProcessLicenseState(licensingState, null);
		
		return licensingState;
    	
    }	
	
	/**
	 * Starts from the state's own limited mode. In multitenancy mode a limited master tenant
	 * forces it on; the master can switch limited mode on but never off.
	 */
	private void postProcessLicenseState(LicensingState dto, LicensingState masterTenantState) {
		
		boolean limitedMode = dto.isLimitedMode();
		if (MultitenancyInfoService.isMultitenancyModeEnabled() && (masterTenantState != null) && masterTenantState.isLimitedMode()) {
			// The condition already holds that the master is limited, so this always assigns true.
			limitedMode = masterTenantState.isLimitedMode();
		}
		
		// Logs the final limited mode next to the perpetual-with-subscription flag, time worked
		// and maintenance end, with the two numbers as strings.
		alerter.l7info("services.licensing.postprocess.limited.mode", new Object[]{limitedMode, dto.isPerpetualWithSubscriptionLimitedMode(), String.valueOf(dto.getTimeWorkedMillis()), String.valueOf(dto.getMaintenanceEndsIn())});

		// Only this call applies the limited-mode value to the state.
		dto.updateLimitedModeProps(limitedMode);
	}
	
	/**
	 * Properties that are not listed fall to the default branch, which logs a warning and stores
	 * nothing.
	 */
	@SuppressWarnings("incomplete-switch")
	private void readLicenseProperties(Map<LicensingConstants.PROPERTY, Object> properties, @N ProductLicense license) {
		
    	// With a null license the map stays empty, and even TWO_FACTOR_CAN_ENABLE is not set.
    	if (license != null) {
    		
    		// The type is resolved once and then used to resolve every property value. BASIC
    		// changes the defaults of several cases below.
    		final TYPE licenseType = LicensingUtils.resolveType(license.getRawType(), license.getProperties());
    		
    		// Each constant gets at most one entry here; a few entries are overwritten after the
    		// loop.
    		for (LicensingConstants.PROPERTY property : LicensingConstants.PROPERTY.values()) {
    		
    			final String value = LicensingUtils.resolveValue(licenseType, property, license.getProperties());
    			
    			switch (property) {
    			
                    // For all these flags an absent value stays null rather than false.
                    // Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" give
                    // false.
                    case BACKUP_REPOSITORY_ALLOW_CIFS: 
                    case BACKUP_REPOSITORY_ALLOW_NFS: 
                    case BACKUP_REPOSITORY_ALLOW_LOCAL: 
                    case BACKUP_REPOSITORY_ALLOW_AWS_EBS: 
                    case BACKUP_REPOSITORY_ALLOW_AWS_S3: 
                    case BACKUP_REPOSITORY_ALLOW_WASABI: 
                    case BACKUP_REPOSITORY_ALLOW_BACKBLAZE: 
                    case BACKUP_REPOSITORY_ALLOW_DEDUPLICATION_APPLIANCE: 
                    case BACKUP_REPOSITORY_ALLOW_START_MAINTENANCE: 
                    case BACKUP_REPOSITORY_ALLOW_AZURE_BLOB: 
                    case BACKUP_REPOSITORY_ALLOW_S3_COMPATIBLE:
                    case BACKUP_REPOSITORY_ALLOW_FEDERATED:
                    
                    case JOB_CAN_CREATE: 					
                    case GROUP_CAN_CREATE:
                    case JOB_CAN_EDIT: 
                    case JOB_CAN_RUN_ADHOC: 
                    case JOB_CAN_RUN_SCHEDULED: 
                    case JOB_CAN_ENABLE: 
                    case JOB_CAN_DELETE: 
                    case JOB_CAN_CREATE_BACKUP: 
                    case JOB_CAN_CREATE_RECOVERY: 
                    case JOB_CAN_CREATE_REPLICA_FAILOVER: 
                    case JOB_CAN_CREATE_REAL_TIME_REPLICA_FAILOVER:
                    case JOB_CAN_CREATE_FLASH_VM_BOOT: 
                    case JOB_CAN_CREATE_BACKUP_COPY: 
                    case JOB_CAN_CREATE_SITE_RECOVERY: 
                    case JOB_CAN_CREATE_TAPE: 
                    case JOB_CAN_CREATE_TAPE_RECOVERY_VM: 
                    case JOB_CAN_CREATE_AWS: 
                    case JOB_CAN_CREATE_VMWARE: 
                    case JOB_CAN_CREATE_HYPER_V: 
                    case JOB_CAN_CREATE_PHYSICAL: 
                    case JOB_CAN_CREATE_NUTANIX: 
                    case JOB_CAN_CREATE_OFFICE365: 
                    case JOB_CAN_CREATE_ORACLE_DATABASE: 
                    case JOB_CAN_CREATE_VCLOUD: 
                    case JOB_CAN_CREATE_NAS: 
                    case JOB_CAN_CREATE_PROXMOX: 
                    case JOB_USE_SCHEDULE: 
                    case JOB_USE_TRIGGER_SCHEDULE: 
                    case JOB_USE_CBT: 
                    case JOB_USE_COMPRESSION: 
                    case JOB_USE_ENCRYPTION: 
                    case JOB_USE_MALWARE_DETECTION: 
                    case JOB_USE_THIN_DISKS: 
                    case JOB_USE_APP_AWARE: 
                    case JOB_USE_TRANSPORT_MODE: 
                    case JOB_USE_LAST_N_RP: 
                    case JOB_USE_LAST_DAYS_RP: 
                    case JOB_USE_RUN_IMMEDIATELY: 
                    case JOB_USE_POWER_ON_RECOVERED_VM: 
                    case JOB_USE_GENERATE_MAC_ADDRESS: 
                    case JOB_USE_REPORTING:
					case JOB_USE_DIFFERENTIAL_DATA_TRANSFER:
					case JOB_USE_BACKUP_SEEDING:
					case JOB_USE_VM_SEEDING:
                    case JOB_USE_LU_SOURCES: 
                    case JOB_USE_PRE_POST_ACTIONS: 
                    case JOB_USE_LOG_TRUNCATION: 
                    case JOB_USE_FLASH_VM_BOOT_VERIFICATION:
                    case JOB_USE_CALENDAR_VIEW: 
                    case JOB_USE_POLICY: 
                    case JOB_USE_BACKUP_FROM_STORAGE_SNAPSHOT: 
                    case MONITORING_CAN_CREATE:   
                    case JOB_USE_INSTALLED_VM_AGENT: 
                    case JOB_USE_FILE_INDEXING: 
                    case JOB_USE_BACKUP_ENCRYPTION: 
                    case REPORT_CAN_CREATE: 
                    case REPORT_HISTORIC_CAN_CREATE: 
                    case REPORT_APTARE_CAN_CREATE: 
                    case SYS_CAN_USE_CLI: 
                    case SYS_CAN_USE_MT: 
                    case SYS_CAN_USE_BRANDING: 
                    case SYS_CAN_USE_VMWARE_FREE_ESX: 
                    case SYS_CAN_VERIFY_BACKUP: 
                    case SYS_CAN_AUTOSEND_BUNDLES: 
                    case SYS_CAN_USE_HTTP_API: 
                    case SYS_SUBSCRIPTION_MODE: 
                    case SYS_CAN_SKIP_SWAP: 
                    case SYS_CAN_SKIP_UNUSED_BLOCKS: 
                    case SYS_CAN_SKIP_UNALLOCATED_SPACE: 
                    case SYS_CAN_LIVE_CHAT: 
                    case SYS_CAN_USE_AUTO_UPDATE: 
                    case DASH_CAN_USE_GLOBAL_SEARCH: 
                    case DASH_CAN_MASS_RUN: 
                    case DASH_CAN_MASS_STOP: 
                    case DASH_CAN_USE_CALENDARS: 
                    case TENANT_CAN_CREATE: 
                    case TENANT_CAN_CLONE: 
                    case TENANT_CAN_EDIT: 
                    case TENANT_CAN_DELETE: 
                    case TENANT_CAN_ENABLE: 
                    case RECOVERY_CAN_FLR: 
                    case RECOVERY_CAN_OLR: 
                    case RECOVERY_CAN_VIRTUAL_MOUNT: 
                    case RECOVERY_CAN_EXPORT_BACKUP: 
                    case OFFICE365_RECOVERY_CAN_OLR: 
                    case INVENTORY_CAN_CREATE_AWS: 
                    case INVENTORY_CAN_CREATE_WASABI: 
                    case INVENTORY_CAN_CREATE_VMWARE: 
                    case INVENTORY_CAN_CREATE_HYPER_V:
                    case INVENTORY_CAN_CREATE_PHYSICAL: 
                    case INVENTORY_CAN_CREATE_NUTANIX: 
                    case INVENTORY_CAN_CREATE_OFFICE365: 
                    case INVENTORY_CAN_CREATE_ORACLE_DATABASE: 
                    case INVENTORY_CAN_CREATE_HPE3PAR: 
                    case INVENTORY_CAN_CREATE_HPE_NIMBLE: 
                    case INVENTORY_CAN_CREATE_HPE_ALLETRA_9000:
                    case INVENTORY_CAN_CREATE_HPE_ALLETRA_5000_6000:
                    case INVENTORY_CAN_CREATE_HPE_PRIMERA: 
                    case INVENTORY_CAN_CREATE_HPE_ALLETRA_MP_B10000: 
                    case INVENTORY_CAN_CREATE_NETAPP: 
                    case INVENTORY_CAN_CREATE_VCLOUD: 
                    case INVENTORY_CAN_CREATE_AZURE: 
                    case INVENTORY_CAN_CREATE_NAS: 
                    case INVENTORY_CAN_CREATE_BACKBLAZE: 
                    case INVENTORY_CAN_CREATE_S3_COMPATIBLE: 
                    case INVENTORY_CAN_CREATE_PROXMOX: 
                    case CONFIGURATION_CAN_CREATE_TAPE: 
                    case AUTH_GUEST_CAN_CREATE: 
                    case AUTH_ALLOW_AD_INTEGRATION: 
                    case AUTH_ALLOW_USERS_ROLES: 
                    case AUTH_ALLOW_ADVANCED_USERS_ROLES: 
                    case SELF_BACKUP_CAN_START: 
                    case TWO_FACTOR_CAN_ENABLE: 
                    case EXTERNAL_DATABASE_CAN_USE:
                    case SELF_BACKUP_CAN_STOP:
                    case DIRECT_CONNECT_CAN_USE:
                    case ALLOW_CALL_TO_MOTHERSHIP:
                    case ALLOW_REMOTE_TENANT:
                    case ALLOW_ADD_MSP:
                    case JOB_CAN_MERGE:
                    case JOB_USE_PRIORITY:
                    case ALLOW_NEW_MSP_CONSOLE:
                    case SYS_CAN_AUTOSEND_PRODUCT_USAGE_DATA:
                    	
						
                    	properties.put(property, value == null ? null : Boolean.valueOf(value));
                    	break;
                    	
                    // An absent value means true unless the type is BASIC; a present value is
                    // parsed. Examples: BASIC with null gives false, another type with null gives
                    // true, and "false" gives false for any type.
                    case JOB_USE_RANSOMWARE_PROOF_LOCAL_REPOSITORY:

						properties.put(property, ((value == null) && (licenseType != TYPE.BASIC)) || Boolean.parseBoolean(value));
                    	break;
                    	
                    // Replication is allowed unless the license sets a value other than "true";
                    // null gives true.
                    case JOB_CAN_CREATE_REPLICATION: 
					
						properties.put(property, ((value == null) || Boolean.parseBoolean(value)));
                    	break;

                    // Same rule as JOB_CAN_CREATE_REPLICATION: null gives true, otherwise the
                    // parsed value.
                    case JOB_CAN_CREATE_REAL_TIME_REPLICATION: 
					
						properties.put(property, ((value == null) || Boolean.parseBoolean(value)));
                    	break;

                    // The resolved value is ignored; every type except BASIC gets true.
                    case JOB_USE_BANDWIDTH_THROTTLING:
                    	
						properties.put(property, licenseType != TYPE.BASIC);
                    	break;
                    	
					// Counts and day values are parsed as int and stored boxed, and null stays
					// null. A non-numeric string makes Integer.valueOf throw
					// NumberFormatException, which ends the whole read.
					case JOB_MAX_SOURCE_COUNT: 
					case JOB_MAX_RP_COUNT:
					case SYS_MAX_TRANSPORTER_COUNT: 
					case SYS_MAX_REPO_COUNT: 
					case SYS_MAX_TENANT_COUNT: 
                    case VM_COUNT:
                    case SOCKET_COUNT:
                    case PROTECTED_VM_COUNT:
                    case EC2_INSTANCE_COUNT: 
                    case PHYSICAL_SERVER_COUNT: 
                    case PHYSICAL_WORKSTATION_COUNT: 
                    case ORACLE_DATABASE_COUNT: 					
					case EXPIRATION_DAYS:
					case CHILD_TENANT_EXPIRATION_DAYS:
                    case MAINTENANCE_DAYS: 
					case SELF_BACKUP_RESTORE_LIMIT:
					case OFFICE365_USER_COUNT:
					case GRACE_PERIOD_DAYS:
					case VM_COUNT_FOR_RTR:
					case SOCKET_COUNT_FOR_RTR:
					case PROTECTED_VM_COUNT_FOR_RTR:
						
                        properties.put(property, value == null ? null : Integer.valueOf(value).intValue());
                        break;
						
                    case VM_COUNT_FOR_MONITORING: 
                    case SOCKET_COUNT_FOR_MONITORING: 
    					
                        // When monitoring is allowed but the license sets neither monitoring count,
                        // the counts are taken from VM_COUNT / SOCKET_COUNT.
                        
                        String canCreatey = LicensingUtils.resolveValue(licenseType, PROPERTY.MONITORING_CAN_CREATE, license.getProperties());
                        // The fallback applies only when monitoring resolves to true and the raw
                        // license properties, keyed by the constant's name, contain neither
                        // monitoring count. If only one is present, both use their own resolved
                        // values. Example: MONITORING_CAN_CREATE "true", no monitoring keys and
                        // VM_COUNT "50" give VM_COUNT_FOR_MONITORING 50.
                        if ((canCreatey != null) && Boolean.valueOf(canCreatey) && 
                           (! (license.getProperties().containsKey(PROPERTY.VM_COUNT_FOR_MONITORING.toString()) || license.getProperties().containsKey(PROPERTY.SOCKET_COUNT_FOR_MONITORING.toString())))) {

                        	String monValue = null;
                        	if (PROPERTY.VM_COUNT_FOR_MONITORING.equals(property)) {
                        		monValue = LicensingUtils.resolveValue(licenseType, PROPERTY.VM_COUNT, license.getProperties());
                        	} else {
                        		monValue = LicensingUtils.resolveValue(licenseType, PROPERTY.SOCKET_COUNT, license.getProperties());
                        	}
							properties.put(property, monValue == null ? null : Integer.valueOf(monValue));
                        	
                        } else {
							// Without the fallback the monitoring count is parsed like any other
							// count, and null stays null.
							properties.put(property, value == null ? null : Integer.valueOf(value));
                        }
                        break;
                    	
					case TOTAL_NAS_SIZE:
					case TOTAL_NAS_SIZE_SUBSCRIPTION:
						
                        // Long.parseLong throws NumberFormatException on null as well as on
                        // non-numeric text, so the size then stays 0. Example: "abc" stores 0,
                        // "1024" stores 1024, and null stores null.
                        long size = 0;
                        try {
                        	size = Long.parseLong(value);
                        } catch (NumberFormatException e) { ; } // swallow 
                        properties.put(property, value == null ? null : Long.valueOf(size));
                        break;						
                        
					case MAINTENANCE_END_DATE: 
						
                        // Stored as a Long; in PER_VERSION maintenance mode it is replaced after
                        // the loop.
                        properties.put(property, value == null ? null : Long.valueOf(value));
                        break;
						
					case MAINTENANCE_MODE: 
					
						// There is no fallback here: the value must be the exact name of a
						// MAINTENANCE_MODE constant, and a null or unknown value makes
						// Enum.valueOf throw.
						properties.put(property, LicensingConstants.MAINTENANCE_MODE.valueOf(value));
						break;
						
					case SYS_TIMING_MODE: 
					
						// A null or unknown value leaves NORMAL; an unknown value also logs a
						// warning instead of throwing.
						TIMING_MODE timingMode = TIMING_MODE.NORMAL;
						if (value != null) {
							try {
								timingMode = LicensingConstants.TIMING_MODE.valueOf(value);
							} catch (IllegalArgumentException e) {
								alerter.l7warn("services.licensing.unknown.timing.mode", new Object[]{value});
							}
						}								
						
						properties.put(property, timingMode);
						break;
						
					case EXPIRATION_DATE:
					case CHILD_TENANT_EXPIRATION_DATE:
					
						// Expiration dates are stored as Long, and null stays null.
						properties.put(property, value == null ? null : Long.valueOf(value));
						break;
						
					case TARGET_LIMIT_MODE: 
					
						// Null defaults to VM, so the limit mode read after the loop is never
						// null; an unknown name throws IllegalArgumentException.
						properties.put(property, (value == null) ? LIMIT_MODE.VM : Enum.valueOf(LIMIT_MODE.class, value));
						break;
						
					case ACTIVITY_CAN_START:
					case ACTIVITY_CAN_STOP:
					case ACTIVITY_CAN_REMOVE:
					
						// Same handling as the other flags: null stays null, otherwise parsed.
						properties.put(property, value == null ? null : Boolean.valueOf(value));
						break;
						
					default:
						// Runs once for each unhandled property on every load.
						alerter.l7warn("services.licensing.unknown.license.property", new Object[]{property});
						break;
    			}
    		}
			
			// Read after the loop, so it is the value parsed above, or null if the
			// MAINTENANCE_MODE case stored nothing.
			MAINTENANCE_MODE maintenanceMode = (MAINTENANCE_MODE) properties.get(PROPERTY.MAINTENANCE_MODE);
			if (MAINTENANCE_MODE.PER_VERSION.equals(maintenanceMode)) {
				
				// Logs the embedded version release dates used by the calculation below.
				alerter.l7info("services.licensing.embedded.product.version.released.dates", new Object[]{LicensingUtils.prettyVersionReleasedDateMap()});				
				
				// In PER_VERSION mode the maintenance end date and days come from the license's
				// product version, replacing whatever the license set. The first part of the pair
				// becomes the Long end date and the second the Integer day count.
				Pair<String, String> result = LicensingUtils.calculateMaintenanceEndDateAndDays(license.getProductVersion());
				properties.put(PROPERTY.MAINTENANCE_END_DATE, result.getOne() == null ? null : Long.valueOf(result.getOne()));
				properties.put(PROPERTY.MAINTENANCE_DAYS, result.getTwo() == null ? null : Integer.valueOf(result.getTwo()));
				
			}
			
			// Never null, because the TARGET_LIMIT_MODE case always stores a value.
			LIMIT_MODE limitMode = (LIMIT_MODE)properties.get(PROPERTY.TARGET_LIMIT_MODE);
		    if (limitMode.equals(LIMIT_MODE.VM)) {
		    	
		    	Integer vmCount = (Integer) properties.get(PROPERTY.VM_COUNT);
		    	Integer ec2InstanceCount = (Integer) properties.get(PROPERTY.EC2_INSTANCE_COUNT);
		    	Integer physicalServerCount = (Integer) properties.get(PROPERTY.PHYSICAL_SERVER_COUNT);
		    	Integer physicalWorkstationCount = (Integer) properties.get(PROPERTY.PHYSICAL_WORKSTATION_COUNT);		    	
		    	Integer oracleDatabaseCount = (Integer) properties.get(PROPERTY.ORACLE_DATABASE_COUNT);		    	
		    	Long maxNasSize = (Long) properties.get(PROPERTY.TOTAL_NAS_SIZE);
		    	
		    	// Only when all six limits are null are five of them set to zero. VM_COUNT itself
		    	// stays null. If any one of them is set, all the null ones keep null.
		    	if ((vmCount == null) && (ec2InstanceCount == null) && (physicalServerCount == null) && (physicalWorkstationCount == null) 
		    															&& (oracleDatabaseCount == null) && (maxNasSize == null)) {
			    	properties.put(PROPERTY.EC2_INSTANCE_COUNT, 0);
			    	properties.put(PROPERTY.PHYSICAL_SERVER_COUNT, 0);
			    	properties.put(PROPERTY.PHYSICAL_WORKSTATION_COUNT, 0);
			    	properties.put(PROPERTY.ORACLE_DATABASE_COUNT, 0);
			    	properties.put(PROPERTY.TOTAL_NAS_SIZE, 0L);
		    	}
		    	
		    	// In VM limit mode all socket counts are forced to 0, overriding license values
		    	// and the monitoring fallback above.
		    	properties.put(PROPERTY.SOCKET_COUNT, 0);
		    	properties.put(PROPERTY.SOCKET_COUNT_FOR_RTR, 0);
		    	properties.put(PROPERTY.SOCKET_COUNT_FOR_MONITORING, 0);
		    	
	    	}
			
			
			// Set after the loop, so it overrides whatever the license resolved for this flag
			// whenever a license is present.
			properties.put(PROPERTY.TWO_FACTOR_CAN_ENABLE, true);
	        
    	}
    	
	}
	
}
