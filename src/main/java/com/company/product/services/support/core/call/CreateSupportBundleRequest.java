package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import java.io.File;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A new support bundle: what it collects (logs, databases, repository metadata, system info,
 * subsystems; all or a time range), where it goes (target, target e-mail) and who hears back
 * (back e-mail). An optional user attachment is added to the bundle and deleted afterwards.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class CreateSupportBundleRequest extends AsyncSupportedRequest {

    public enum DATABASE_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    public enum LOG_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    public enum SUBSYSTEM_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    public enum REPOSITORY_METADATA_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    public enum SYSTEM_INFO_COLLECTION_TARGET {
        NONE, ALL
    }

    private String targetEmail;
    private String backEmail;
    private String description;
    private String apiClientInfo;
    private SupportBundle.TARGET target = SupportBundle.TARGET.NONE;
    private LOG_COLLECTION_TARGET logCollectionTarget = LOG_COLLECTION_TARGET.CURRENT_TENANT;
    private DATABASE_COLLECTION_TARGET databaseCollectionTarget = DATABASE_COLLECTION_TARGET.CURRENT_TENANT;
    private REPOSITORY_METADATA_COLLECTION_TARGET repositoryMetadataCollectionTarget = REPOSITORY_METADATA_COLLECTION_TARGET.NONE;
    private SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget = SYSTEM_INFO_COLLECTION_TARGET.ALL;
    private SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget = SUBSYSTEM_COLLECTION_TARGET.CURRENT_TENANT;
    private SupportBundle.COLLECT_SUPPORT_OPTION collectSupportOption = SupportBundle.COLLECT_SUPPORT_OPTION.ALL;
    private DateTime startDate;
    private DateTime endDate;
    private String timezoneId;
    private File attachment;
    private String attachmentName;
    private boolean fromUI;
}
