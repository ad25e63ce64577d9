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
public class SwitchDatabaseRequest {
    private CommonConstants.DATABASE_TYPE type;
    private String host;
    /**
     * Boxed, so an unset port is null rather than zero.
     */
    private Integer port;
    private String databaseName;
    private String username;
    private String password;
    /**
     * Stays null unless a caller sets it; toString prints whatever its own toString returns.
     */
    private ProgressListener progressListener;

    @Override
    public String toString() {
        // The rendering contains a line break after the opening brace.
        return "SwitchDatabaseRequest{\n" +
                "type=" + type +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", databaseName='" + databaseName + '\'' +
                ", username='" + username + '\'' +
                ", password='" + RenderingUtils.obfuscatePassword(password) + '\'' +
                ", progressListener=" + progressListener +
                '}';
    }
}
