/*
 * Holds the parameters for adding a transporter host as a mutable bean with a no-arg constructor
 * and Lombok-generated getters and setters, where each setter returns this so calls can be
 * chained. No code here validates or relates the fields, so any checks fall to whatever consumes
 * the object.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;

import java.sql.Time;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@NoArgsConstructor
@Accessors(chain = true)
@Getter
@Setter
public class AddTransporterRequest {
  private CERTIFICATE_STATUS certificate;
  private Long id;
  private TransporterHost.LOGGING_LEVEL loggingLevel;
  private DateTime disableDebugLoggingDate;
  private String disableDebugLoggingDateTimezone;
  private Time disableDebugLoggingDateStartTime;
  private String name;
  private String description;
  /**
   * Boxed Boolean and Integer fields such as this one start as null and expose getters like
   * getLocal(), so callers must handle null.
   */
  private Boolean local;
  private String host;
  private Integer port;
  private String publicIp;
  private Integer publicPort;
  private Integer dataPortRangeStart;
  private Integer dataPortRangeEnd;
  private Integer loadFactor;
  private Integer additionalLoadFactor;
  private String preSharedKey;
  private String masterPassword;
  private String uuid;
  private Boolean preventModification;
  private Boolean monitorAddressChanges;
  private Boolean firewalled;
  private String fingerprint;
  private TransporterPool transporterPool;
  /**
   * This field has no private modifier, but Lombok still generates its accessors. Because it is a
   * primitive boolean whose name starts with "is", they are isProxyTransporter() and
   * setProxyTransporter(), and it defaults to false.
   */
  boolean isProxyTransporter;
  private boolean changeCertificate;
  private String vmVid;
  private String credentialVid;
  private TransporterHost proxyTransporterHost;
  private Boolean allowVmwarevSphereCapability;
  private Boolean allowRepositoryManagementCapability;
  private TransporterHost.TYPE type;
  private TransporterHost.DIRECT_CONNECT_TYPE directConnectType;
  private TransporterHost.DIRECT_CONNECT_STATUS directConnectStatus;
  private String internalIp;
  private Integer internalPort;
  private String transporterVersion;

  /**
   * Only two states exist, but the certificate field can also be null.
   */
  public enum CERTIFICATE_STATUS {
    REJECTED,
    ACCEPTED;
  }
}
