/*
 * Gathers the settings for creating an agent, such as identifiers, transporter hosts, credentials,
 * network address, application type and behaviour flags, on top of the asynchronous request state
 * inherited from the base class.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
@ToString
public class CreateAgentRequest extends AsyncSupportedRequest {

    private String userSessionId;
    private String vid;
    private TransporterHost transporterHost;
    private TransporterHost proxyTransporterHost;

    private CredentialDto credential;
    private String ipAddress;
    private Integer port;
    private String hostVid;
    private Boolean isSourceWindows;

    //Transporter Vids
    private String transporterVid;
    private String proxyTransporterVid;
    private Boolean createSnapshot;
    // Type of the application
    private FlrConstants.APP_TYPE appType;

    /**
     * The primitive flags carry defaults: cleanup off, prerequisite and service checks on, Linux
     * install and proxy mounting off. The boxed fields above stay null until they are set.
     */
    private boolean runCleanupOnFailures = false;
    private boolean checkPrerequisites = true;
    private boolean tryInstallAgentLinux = false;
    private boolean checkService = true;
    private boolean mountToProxyTransporter = false;
}
