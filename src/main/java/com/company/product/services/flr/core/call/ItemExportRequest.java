/*
 * Bundles what an export of recovered items needs: where to write (a CIFS or NFS location, a
 * target path and a credential), which items (paths, origin paths and path objects), and session,
 * transporter and naming details. Every setter assigns its argument and returns this, so the
 * request is built by chaining calls. No field is checked or defaulted here.
 */
package com.company.product.services.flr.core.call;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;

import java.util.List;

public class ItemExportRequest {
    /**
     * Stays null until setLocation is called; the enum offers only CIFS and NFS.
     */
    private LOCATION location;
    private String sessionUuid;
    private String boVid;
    /**
     * Held side by side with originPaths and pathObjects. The class does not keep the three lists
     * in step or check that their sizes match.
     */
    private List<String> paths;
    private List<String> originPaths;
    private String path;
    private List<FileRecoverPathObjects> pathObjects;
    private CredentialDto credentialDto;
    private String advancedOptions;
    private String resultingFilename;
    /**
     * Boxed Integer, so null means no offset was given, which differs from an offset of 0.
     */
    private Integer clientTimeOffsetToUtc;
    /**
     * Because of the is prefix, the getter is isLinuxTransporter and the setter is
     * setLinuxTransporter, so bean tools see the property as linuxTransporter. It reads false
     * until set.
     */
    private boolean isLinuxTransporter;
    private String transporterName;

    public enum LOCATION {
        CIFS,
        NFS
    }

    public LOCATION getLocation() {
        return location;
    }

    public ItemExportRequest setLocation(LOCATION location) {
        this.location = location;
        return this;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public ItemExportRequest setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public String getBoVid() {
        return boVid;
    }

    public ItemExportRequest setBoVid(String boVid) {
        this.boVid = boVid;
        return this;
    }

    public List<String> getPaths() {
        return paths;
    }

    public ItemExportRequest setPaths(List<String> paths) {
        this.paths = paths;
        return this;
    }

    public List<String> getOriginPaths() {
		    return originPaths;
	  }
	
    public ItemExportRequest setOriginPaths(List<String> originPaths) {
        this.originPaths = originPaths;
        return this;
  }
  
    public String getPath() {
        return path;
    }

    public ItemExportRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public CredentialDto getCredentialDto() {
        return credentialDto;
    }

    public ItemExportRequest setCredentialDto(CredentialDto credentialDto) {
        this.credentialDto = credentialDto;
        return this;
    }

    public String getAdvancedOptions() {
        return advancedOptions;
    }

    public ItemExportRequest setAdvancedOptions(String advancedOptions) {
        this.advancedOptions = advancedOptions;
        return this;
    }

    public String getResultingFilename() {
        return resultingFilename;
    }

    public ItemExportRequest setResultingFilename(String resultingFilename) {
        this.resultingFilename = resultingFilename;
        return this;
    }

    public Integer getClientTimeOffsetToUtc() {
        return clientTimeOffsetToUtc;
    }

    public ItemExportRequest setClientTimeOffsetToUtc(Integer clientTimeOffsetToUtc) {
        this.clientTimeOffsetToUtc = clientTimeOffsetToUtc;
        return this;
    }

    public boolean isLinuxTransporter() {
        return isLinuxTransporter;
    }

    /**
     * Assigns without this because the parameter name differs from the field name.
     */
    public ItemExportRequest setLinuxTransporter(boolean linuxTransporter) {
        isLinuxTransporter = linuxTransporter;
        return this;
    }

    public String getTransporterName() {
        return transporterName;
    }

    public ItemExportRequest setTransporterName(String transporterName) {
        this.transporterName = transporterName;
        return this;
    }

    public List<FileRecoverPathObjects> getPathObjects() {
        return pathObjects;
    }

    public ItemExportRequest setPathObjects(List<FileRecoverPathObjects> pathObjects) {
        this.pathObjects = pathObjects;
        return this;
    }

    /**
     * Prints every field except the Linux-transporter flag and transporterName. pathObjects is
     * wrapped in single quotes like the string fields, while boVid is not quoted, and
     * credentialDto appears through its own toString.
     */
    @Override
    public String toString() {
        return "ItemExportRequest{" +
                "location=" + location +
                ", sessionUuid='" + sessionUuid + '\'' +
                ", boVid=" + boVid +
                ", paths=" + paths +
            ", originPaths=" + originPaths +
                ", path='" + path + '\'' +
                ", pathObjects='" + pathObjects + '\'' +
                ", credentialDto=" + credentialDto +
                ", advancedOptions='" + advancedOptions + '\'' +
                ", resultingFilename='" + resultingFilename + '\'' +
                ", clientTimeOffsetToUtc=" + clientTimeOffsetToUtc +
                '}';
    }
}
