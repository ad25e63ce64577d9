package com.company.product.api.services.recovery.call;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recover SQL Server databases or tables ({@code paths}) of a backup through its agent session: to
 * the original or a custom instance ({@code customInstance}, {@code targetDatabase}), or exported to
 * {@code exportPath} (on the server or a share, with {@code credentialDto}).
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class SqlRecoveryRequest {

    public enum SCOPE {
        SCHEMA, SCHEMA_DATA
    }

    public enum LOCATION {
        ORIGINAL, CUSTOM, EXPORT
    }

    public enum OVERWRITE_BEHAVIOUR {
        RENAME, SKIP, OVERWRITE
    }

    public enum EXPORT_TYPE {
        LOCAL, CIFS
    }

    public enum RECOVERY_LEVEL {
        DATABASE, TABLE
    }

    private String sessionUuid;
    private SCOPE scope;
    private List<String> paths = new ArrayList<>();
    private LOCATION location;
    private OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private EXPORT_TYPE exportType;
    private String exportPath;
    @ToString.Exclude
    private CredentialDto credentialDto;
    private String targetDatabase;
    private RECOVERY_LEVEL recoveryLevel;
    private String customInstance;
}
