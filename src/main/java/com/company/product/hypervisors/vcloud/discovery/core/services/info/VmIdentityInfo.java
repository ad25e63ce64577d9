package com.company.product.hypervisors.vcloud.discovery.core.services.info;

import com.company.product.services.i18n.RenderingUtils;

import java.util.List;

public class VmIdentityInfo {
   private String name;
   private String customUuid;
   private String morId;
   private String hwUuid;
   private String instanceUuid;
   private String locationId;
   private String vmPath;
   private String guestId;
   private String version;
   private List<String> macAddresses;


   /**
    * Builds an identity with only name and morId known; hwUuid, instanceUuid, locationId, vmPath,
    * guestId, version, macAddresses and customUuid are all null.
    */
   public static VmIdentityInfo empty(String name, String morId) {
      return new VmIdentityInfo(name, morId, null, null, null, null, null, null, null, null);
   }

   /**
    * The parameter order differs from the field order: customUuid comes last, after macAddresses,
    * so positional calls must follow this signature.
    */
   public VmIdentityInfo(String name, String morId, String hwUuid, String instanceUuid, String locationId,
                         String vmPath, String guestId, String version, List<String> macAddresses, String customUuid) {
      this.name = name;
      this.morId = morId;
      this.hwUuid = hwUuid;
      this.instanceUuid = instanceUuid;
      this.locationId = locationId;
      this.vmPath = vmPath;
      this.guestId = guestId;
      this.version = version;
      // The list reference is kept as given, so later changes by the caller to that list show
      // through getMacAddresses.
      this.macAddresses = macAddresses;
      this.customUuid = customUuid;
   }

   public List<String> getMacAddresses() {
      return macAddresses;
   }

   public String getVersion() {
      return version;
   }

   public String getInstanceUuid() {
      return instanceUuid;
   }

   public String getName() {
      return name;
   }

   public String getMorId() {
      return morId;
   }

   public String getHwUuid() {
      return hwUuid;
   }

   public String getLocationId() {
      return locationId;
   }

   public String getVmPath() {
      return vmPath;
   }

   public String getGuestId() {
      return guestId;
   }

   public String getCustomUuid() {
      return customUuid;
   }

   @Override
   public String toString() {
      // Puts each field after the first on its own CRLF-separated line, and renders null fields as
      // the text null.
      return "VmIdentityInfo{" +
            "name='" + name + '\'' +
            ",\r\n morId='" + morId + '\'' +
            ",\r\n hwUuid='" + RenderingUtils.obfuscate(hwUuid) + '\'' +
            ",\r\n instanceUuid='" + instanceUuid + '\'' +
            ",\r\n locationId='" + locationId + '\'' +
            ",\r\n vmPath='" + vmPath + '\'' +
            ",\r\n guestId='" + guestId + '\'' +
            ",\r\n version='" + version + '\'' +
            ",\r\n customUuid='" + customUuid + '\'' +
            ",\r\n macAddresses=" + RenderingUtils.obfuscate(macAddresses) + '\'' +
            '}';

   }
}
