package com.company.product.services.externaldatabase.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.RenderingUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ApplyDatabaseSettingsRequest {

    /**
     * One of the three ACTION values; stays null until it is set.
     */
    private ApplyDatabaseSettingsRequest.ACTION action;
    private boolean createDatabase;
    private CommonConstants.DATABASE_TYPE type;
    private String host;
    /**
     * Boxed, so an unset port stays null instead of defaulting to zero as an int would.
     */
    private Integer port;
    private String databaseName;
    private String username;
    private String password;
    private ProgressListener progressListener;

    public enum ACTION {
        SWITCH,
        MIGRATE,
        UPDATE
    }

    @Override
    public String toString() {
        // The rendering puts a line break after the opening brace, so logged requests span two
        // lines.
        return "ApplyDatabaseSettingsRequest{\n" +
                "action=" + action +
                ", createDatabase=" + createDatabase +
                ", type=" + type +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", databaseName='" + databaseName + '\'' +
                ", username='" + username + '\'' +
                ", password='" + RenderingUtils.obfuscatePassword(password) + '\'' +
                ", progressListener=" + progressListener +
                '}';
    }
}
