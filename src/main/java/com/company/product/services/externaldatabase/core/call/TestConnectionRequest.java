package com.company.product.services.externaldatabase.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.RenderingUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TestConnectionRequest {
    private CommonConstants.DATABASE_TYPE type;
    private String host;
    private Integer port;
    /**
     * Plain string with no default; stays null when not set.
     */
    private String databaseName;
    private String username;
    private String password;

    @Override
    public String toString() {
        // Quotes the port value, so an unset port renders as 'null'.
        return "TestConnectionRequest{" +
                "type=" + type +
                ", host='" + host + '\'' +
                ", port='" + port + '\'' +
                ", databaseName='" + databaseName + '\'' +
                ", username='" + username + '\'' +
                ", password='" + RenderingUtils.obfuscatePassword(password) + '\'' +
                '}';
    }
}
