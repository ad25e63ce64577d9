/*
 * Holds the values of a product update check response: version and build data, service URLs and
 * maps of download links, with Lombok generating accessors, equals, hashCode and toString from the
 * fields. The top-level class has plain void setters, while each nested link type uses chained
 * setters that return the object itself, so a link can be built in one expression.
 */
package com.company.product.services.home.updateCheck.core.call;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = false)
public class ProductUpdateCheckResponse {
  /**
   * Boxed Integer fields stay null when unset, unlike the primitive flag below.
   */
  private Integer formatVersion;
  private String productVersion;
  private String productVersionShort;
  private Integer productBuild;
  private String downloadLink;
  private String releaseNotesLink;
  private String updateInstructionsLink;
  private String pqlDownloadLink;
  /**
   * Primitive, so it defaults to false and is never null; Lombok names its getter
   * isRequireReadReleaseNotes.
   */
  private boolean requireReadReleaseNotes;

  // Services
  private String updateServerUrl;
  private String crmServerUrl;
  private String eventServerUrl;
  private String ipLookupUrl;
  private String productUsageServerUrl;

  // Downloads
  private Map<String, DownloadLinkInfo> productVersionVmwareTransporterVaDownloadLinkMap;
  private Map<String, String> productTypeDownloadLinkMap;
  private Map<String, DownloadLinkInfo> productVersionNutanixTransporterDiskDownloadLinkMap;
  private Map<String, DownloadLinkInfoWrapper> productVersionAgentDownloadLinkMap;
  private Map<String, DownloadLinkInfo> productVersionWindowsJavaTransporterDownloadLinkMap;
  private Map<String, DownloadLinkInfo> productVersionLinuxJavaTransporterDownloadLinkMap;
  private Map<String, DownloadLinkInfo> productVersionWindowsTransporterDownloadLinkMap;
  private Map<String, DownloadLinkInfo> productVersionLinuxTransporterDownloadLinkMap;
  private Map<String, BmrDownloadLinkInfo> bmrIsoMap;
  private Map<String, String> vcRedistDownloadLinkMap;
  private Map<String, DownloadLinkInfoWrapper> productVersionActiveTransporterDownloadLinkMap;
  /** the real-time replication I/O filter bundles, by file name */
  private Map<String, DownloadLinkInfo> ioFilterBundleDownloadLinkMap;

  @Getter
  @Setter
  @Accessors(chain = true)
  @EqualsAndHashCode(callSuper = false)
  @ToString(callSuper = false)
public static class DownloadLinkInfoWrapper {
    /**
     * Pairs one link per operating system; either side is null until it is set.
     */
    private DownloadLinkInfo windows;
    private DownloadLinkInfo linux;
  }

  @Getter
  @Setter
  @Accessors(chain = true)
  @EqualsAndHashCode(callSuper = false)
  @ToString(callSuper = false)
public static class DownloadLinkInfo {
    private String link;
    private String hash;
  }

  @Getter
  @Setter
  @Accessors(chain = true)
  @EqualsAndHashCode(callSuper = false)
  @ToString(callSuper = false)
public static class BmrDownloadLinkInfo {
    /**
     * Names its digest checksum rather than hash, so its field names differ from those of
     * DownloadLinkInfo.
     */
    private String checksum;
    private String link;
  }
}
