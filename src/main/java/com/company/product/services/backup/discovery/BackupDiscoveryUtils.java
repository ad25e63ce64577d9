/*
 * Translates repository plugin outcomes into the service's own types. handlePluginCallResult turns
 * a plugin RepositoryResponse into a RepositoryCallResponse. toPluginType maps a backup object
 * source type onto the plugin's source type of the same name. isPathNotExist searches an
 * exception's cause chain for a path-missing failure. The methods are static, share no state and
 * can be called in any order.
 */
package com.company.product.services.backup.discovery;

import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;

public class BackupDiscoveryUtils {
	
	/**
	 * A null response throws instead of producing a failure result. On every other path the
	 * response's retry flag is carried over unchanged, so a failed call can still be reported as
	 * retryable.
	 */
	public static RepositoryCallResponse handlePluginCallResult(RepositoryResponse res) throws BackupDiscoveryServiceException {
		if (res==null) {
			throw new BackupDiscoveryServiceException(Lang.get("common.plugin.no.result"));
		}
		if (res.isSuccess()) {
			return new RepositoryCallResponse(REPOSITORY_RESULT.OK, res.isRetry());
		}
		
		// Each plugin error maps to the REPOSITORY_RESULT constant of the same name, and a missing
		// error becomes OTHER. For example, a failed response with error REPO_IN_USE and retry
		// true yields result REPO_IN_USE with canRetry true.
		REPOSITORY_RESULT finalResult =null;
		if (res.getError()==null) {
			finalResult = REPOSITORY_RESULT.OTHER;
		} else {
			switch (res.getError()) {
			case TRANSPORTER_UNAVAILABLE: {
				finalResult = REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE;
				break;
			}
			case PATH_NOT_EXIST: {
				finalResult = REPOSITORY_RESULT.PATH_NOT_EXIST;
				break;
			}
			case PATH_INSUFFICIENT_PERMISSION: {
				finalResult = REPOSITORY_RESULT.PATH_INSUFFICIENT_PERMISSION;
				break;
			}
			case SHARE_UNREACHABLE: {
				finalResult = REPOSITORY_RESULT.SHARE_UNREACHABLE;
				break;
			}
			case SHARE_INCORRECT_CREDENTIALS: {
				finalResult = REPOSITORY_RESULT.SHARE_INCORRECT_CREDENTIALS;
				break;
			}
			case REPO_CORRUPTED: {
				finalResult = REPOSITORY_RESULT.REPO_CORRUPTED;
				break;
			}
			case REPO_NOT_EXIST: {
				finalResult = REPOSITORY_RESULT.REPO_NOT_EXIST;
				break;
			}
			case REPO_IN_USE: {
				finalResult = REPOSITORY_RESULT.REPO_IN_USE;
				break;
			}
			case CALL_STOPPED: {
				finalResult = REPOSITORY_RESULT.CALL_STOPPED;
				break;
			}
			case CALL_CANNOT_RESUME: {
				finalResult = REPOSITORY_RESULT.CALL_CANNOT_RESUME;
				break;
			}
			case MAINTENANCE_IN_PROGRESS: {
				finalResult = REPOSITORY_RESULT.MAINTENANCE_IN_PROGRESS;
				break;
			}
			case REPO_EXIST: {
				finalResult = REPOSITORY_RESULT.REPO_EXIST;
				break;
			}
			case INCORRECT_ENCRYPTION_PASSWORD: {
				finalResult = REPOSITORY_RESULT.INCORRECT_ENCRYPTION_PASSWORD;
				break;
			}
			case NO_FREE_SPACE: {
				finalResult = REPOSITORY_RESULT.NO_FREE_SPACE;
				break;
			}
			case HPE_CONNECTION_UNAVAILABLE: {
				finalResult = REPOSITORY_RESULT.HPE_CONNECTION_UNAVAILABLE;
				break;
			}
			case HPE_CATALYST_STORE_NOT_EXIST: {
				finalResult = REPOSITORY_RESULT.HPE_CATALYST_STORE_NOT_EXIST;
				break;
			}
			case NAS_INSUFFICIENT_RESOURCES: {
				finalResult = REPOSITORY_RESULT.NAS_INSUFFICIENT_RESOURCES;
				break;
			}
			case WORM_NOT_SUPPORTED: {
				finalResult = REPOSITORY_RESULT.WORM_NOT_SUPPORTED;
				break;
			}
			case RETENTION_LOCK_NOT_SUPPORTED: {
				finalResult = REPOSITORY_RESULT.RETENTION_LOCK_NOT_SUPPORTED;
				break;
			}
			case REPO_SHIFTED: {
				finalResult = REPOSITORY_RESULT.REPO_SHIFTED;
				break;
			}
			case REPO_IN_OTHER_TENANT: {
				finalResult = REPOSITORY_RESULT.REPO_IN_OTHER_TENANT;
				break;
			}
			case REPO_STORAGE_API_LIMIT: {
				finalResult = REPOSITORY_RESULT.REPO_STORAGE_API_LIMIT;
				break;
			}
			case BACKUP_OBJECT_CORRUPTED: {
				finalResult = REPOSITORY_RESULT.BACKUP_OBJECT_CORRUPTED;
				break;
			}
			// Any plugin error not listed above lands here as OTHER instead of failing, so callers
			// see it only as a generic failure.
			default : {
				finalResult = REPOSITORY_RESULT.OTHER;
			}
		}
		}
		
		return new RepositoryCallResponse(finalResult, res.isRetry());
	}

	/**
	 * Each listed type maps to the plugin constant of the same name. Any other value throws
	 * FeatureNotSupportedException, and a null type throws NullPointerException from the switch
	 * itself.
	 */
	public static SOURCE_TYPE toPluginType(BackupObject.SOURCE_TYPE type) {
		switch (type) {
		case OUTLOOK: {
			return  SOURCE_TYPE.OUTLOOK;
		}
		case OUTLOOK_OTHER: {
			return  SOURCE_TYPE.OUTLOOK_OTHER;
		}
		case OUTLOOK_USER: {
			return  SOURCE_TYPE.OUTLOOK_USER;
		}
		case O365_GROUP: {
			return  SOURCE_TYPE.O365_GROUP;
		}
		case O365_TEAMS: {
			return  SOURCE_TYPE.O365_TEAMS;
		}
		case ONE_DRIVE: {
			return  SOURCE_TYPE.ONE_DRIVE;
		}
		case SHARE_POINT: {
			return  SOURCE_TYPE.SHARE_POINT;
		}
		case SHARE_POINT_GROUP: {
			return  SOURCE_TYPE.SHARE_POINT_GROUP;
		}
		case SHARE_POINT_PERSONAL: {
			return  SOURCE_TYPE.SHARE_POINT_PERSONAL;
		}
		case VCLOUD_VAPP: {
			return  SOURCE_TYPE.VCLOUD_VAPP;
		}
		case VCLOUD_VM: {
			return  SOURCE_TYPE.VCLOUD_VM;
		}
		case VM_BACKUP: {
			return  SOURCE_TYPE.VM_BACKUP;
		}
		case SELF_BACKUP: {
			return  SOURCE_TYPE.SELF_BACKUP;
		}
		case FILE_LEVEL: {
			return  SOURCE_TYPE.FILE_LEVEL;
		}
		default:
			throw new FeatureNotSupportedException("unknown type "+type);
		}
	}
	
	/**
	 * Walks t and then each cause in turn, so a path-missing failure wrapped inside other
	 * exceptions is still found. Only BackupDiscoveryServiceException messages are checked, and a
	 * null t gives false.
	 */
	public static boolean isPathNotExist(Throwable t) {
		Throwable cur = t;
		while (cur != null) {
			if (cur instanceof BackupDiscoveryServiceException) {
				String msg = cur.getMessage();
				// Matching is a substring test on the message text, so the answer depends on the
				// message literally containing the constant's name, not on any result code.
				if (msg != null && msg.contains("PATH_NOT_EXIST")) {
					return true;
				}
			}
			cur = cur.getCause();
		}
		return false;
	}
}
