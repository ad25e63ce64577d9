/*
 * Describes what a session is opened against: hypervisor type, target, save point, application
 * flags and a proxy transporter id. Lombok supplies accessors, equals and hashCode, and the
 * chained setters return the same instance.
 */
package com.company.product.services.flr.core.events.dto;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.flr.FlrConstants;

import lombok.Data;
import lombok.Setter;
import lombok.experimental.Accessors;

@Data
@Setter
@Accessors(chain = true)
public class SessionRequestDto {

    private CommonConstants.HvType hvType;
    private Long targetId;
    private ResourceConstants.TYPE targetType;
    private Long savePointId;
    private Boolean olrSupport;
    private Boolean appScan;
    private FlrConstants.APP_TYPE appType;
    private String proxyTransporterVid;

    /**
     * Replaces Lombok's toString with a multi-line form, one field per line after the opening
     * brace. targetType is printed before targetId, only proxyTransporterVid is quoted, and null
     * values print as null.
     */
    @Override
    public String toString() {
        return "SessionRequestDto{" + "\n" +
                "hvType=" + hvType + ",\n" +
                " targetType=" + targetType + ",\n" +
                " targetId=" + targetId + ",\n" +
                " savePointId=" + savePointId + ",\n" +
                " olrSupport=" + olrSupport + ",\n" +
                " appScan=" + appScan + ",\n" +
                " appType=" + appType  + ",\n" +
                " proxyTransporterVid='" + proxyTransporterVid + '\'' +
                '}';
    }
}
