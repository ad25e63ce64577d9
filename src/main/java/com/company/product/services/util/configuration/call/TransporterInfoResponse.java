/*
 * Mutable result object describing one transporter: its host type, whether its runtime info was
 * valid, and a set of support and allow flags. Every setter returns the same instance, so
 * ConfigurationInfoService fills it in a single chain, and callers read the values back through
 * the getters. All booleans start false, so an entry built with only setType reports no capability
 * at all.
 */
package com.company.product.services.util.configuration.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Defines no equals or hashCode, so instances compare by identity, and no setter validates its
 * input.
 */
public class TransporterInfoResponse {
    /**
     * Set on every entry, whatever the value of valid.
     */
    private TransporterHost.TYPE type;
    /**
     * True only after the runtime info check passes; while false, every support flag below keeps
     * its default false.
     */
    private boolean valid;
    private boolean vmwarevSphereSupport;
    private boolean vmwarevSpherePre55Support;
    /**
     * Each support flag from here down is copied one-to-one from the matching RuntimeInfo accessor
     * by updateTransporterInfo.
     */
    private boolean msHypervSupport;
    private boolean awsEc2Support;
    private boolean nutanixSupport;
    private boolean repositoryManagementSupport;
    private boolean repositoryEncryptionSupport;
    private boolean cifsShareSupport;
    private boolean nfsShareSupport;
    private boolean awsS3Support;
    private boolean hpeStoreOnceCatalystSupport;
    private boolean windowsGuestsRecoverySupport;
    private boolean linuxGuestsRecoverySupport;
    private boolean flashVmBootSupport;
    private boolean saaSRepositorySupport;
    private boolean olrSupport;
    private boolean azureBlobSupport;
    private boolean directConnectSupport;
    /**
     * These two allow flags come from the host record rather than runtime info; a null on the host
     * is stored here as true.
     */
    private boolean allowRepositoryManagementCapability;
    private boolean allowVmwarevSphereCapability;
    private boolean tapeManagementSupport;

    /**
     * Read by hasVmwareVspherePre55Transporter, which returns true at the first transporter with
     * this flag set.
     */
    public boolean isVmwarevSpherePre55Support() {
        return vmwarevSpherePre55Support;
    }

    /**
     * Fluent setter: it assigns the field and returns this, so calls can be chained in any order.
     */
    public TransporterInfoResponse setVmwarevSpherePre55Support(boolean vmwarevSpherePre55Support) {
        this.vmwarevSpherePre55Support = vmwarevSpherePre55Support;
        return this;
    }

    public TransporterHost.TYPE getType() {
        return type;
    }

    /**
     * Called first, right after construction in collectTransporterInfos, before any other setter
     * runs.
     */
    public TransporterInfoResponse setType(TransporterHost.TYPE type) {
        this.type = type;
        return this;
    }

    /**
     * getProductConfiguration reads this to decide hasAnyValidTransporter.
     */
    public boolean isValid() {
        return valid;
    }

    public TransporterInfoResponse setValid(boolean valid) {
        this.valid = valid;
        return this;
    }

    public boolean isVmwarevSphereSupport() {
        return vmwarevSphereSupport;
    }

    public TransporterInfoResponse setVmwarevSphereSupport(boolean vmwarevSphereSupport) {
        this.vmwarevSphereSupport = vmwarevSphereSupport;
        return this;
    }

    public boolean isMsHypervSupport() {
        return msHypervSupport;
    }

    public TransporterInfoResponse setMsHypervSupport(boolean msHypervSupport) {
        this.msHypervSupport = msHypervSupport;
        return this;
    }

    public boolean isAwsEc2Support() {
        return awsEc2Support;
    }

    public TransporterInfoResponse setAwsEc2Support(boolean awsEc2Support) {
        this.awsEc2Support = awsEc2Support;
        return this;
    }

    public boolean isRepositoryManagementSupport() {
        return repositoryManagementSupport;
    }

    public TransporterInfoResponse setRepositoryManagementSupport(boolean repositoryManagementSupport) {
        this.repositoryManagementSupport = repositoryManagementSupport;
        return this;
    }

    public boolean isWindowsGuestsRecoverySupport() {
        return windowsGuestsRecoverySupport;
    }

    public TransporterInfoResponse setWindowsGuestsRecoverySupport(boolean windowsGuestsRecoverySupport) {
        this.windowsGuestsRecoverySupport = windowsGuestsRecoverySupport;
        return this;
    }

    public boolean isLinuxGuestsRecoverySupport() {
        return linuxGuestsRecoverySupport;
    }

    public TransporterInfoResponse setLinuxGuestsRecoverySupport(boolean linuxGuestsRecoverySupport) {
        this.linuxGuestsRecoverySupport = linuxGuestsRecoverySupport;
        return this;
    }

    public boolean isFlashVmBootSupport() {
        return flashVmBootSupport;
    }

    public TransporterInfoResponse setFlashVmBootSupport(boolean flashVmBootSupport) {
        this.flashVmBootSupport = flashVmBootSupport;
        return this;
    }

    public boolean isRepositoryEncryptionSupport() {
        return repositoryEncryptionSupport;
    }

    public TransporterInfoResponse setRepositoryEncryptionSupport(boolean repositoryEncryptionSupport) {
        this.repositoryEncryptionSupport = repositoryEncryptionSupport;
        return this;
    }

    public boolean isCifsShareSupport() {
        return cifsShareSupport;
    }

    public TransporterInfoResponse setCifsShareSupport(boolean cifsShareSupport) {
        this.cifsShareSupport = cifsShareSupport;
        return this;
    }

    public boolean isNfsShareSupport() {
        return nfsShareSupport;
    }

    public TransporterInfoResponse setNfsShareSupport(boolean nfsShareSupport) {
        this.nfsShareSupport = nfsShareSupport;
        return this;
    }

    public boolean isNutanixSupport() {
        return nutanixSupport;
    }

    public TransporterInfoResponse setNutanixSupport(boolean nutanixSupport) {
        this.nutanixSupport = nutanixSupport;
        return this;
    }

    public boolean isSaaSRepositorySupport() {
        return saaSRepositorySupport;
    }

    public TransporterInfoResponse setSaaSRepositorySupport(boolean saaSRepositorySupport) {
        this.saaSRepositorySupport = saaSRepositorySupport;
        return this;
    }

    public boolean isAwsS3Support() {
        return awsS3Support;
    }

    public TransporterInfoResponse setAwsS3Support(boolean awsS3Support) {
        this.awsS3Support = awsS3Support;
        return this;
    }

    public boolean isHpeStoreOnceCatalystSupport() {
        return hpeStoreOnceCatalystSupport;
    }

    public TransporterInfoResponse setHpeStoreOnceCatalystSupport(boolean hpeStoreOnceCatalystSupport) {
        this.hpeStoreOnceCatalystSupport = hpeStoreOnceCatalystSupport;
        return this;
    }

    public boolean isOlrSupport() {
        return olrSupport;
    }

    public TransporterInfoResponse setOlrSupport(boolean olrSupport) {
        this.olrSupport = olrSupport;
        return this;
    }

    public boolean isAzureBlobSupport() {
        return azureBlobSupport;
    }

    /**
     * Writes azureBlobSupport; updateTransporterInfo calls it by this exact name, so a rename must
     * change that call too.
     */
    public TransporterInfoResponse setAzureBlobupport(boolean azureBlobSupport) {
        this.azureBlobSupport = azureBlobSupport;
        return this;
    }

    public boolean isDirectConnectSupport() {
        return directConnectSupport;
    }

    public TransporterInfoResponse setDirectConnectSupport(boolean directConnectSupport) {
        this.directConnectSupport = directConnectSupport;
        return this;
    }

    public boolean isAllowRepositoryManagementCapability() {
        return this.allowRepositoryManagementCapability;
    }

    /**
     * The final parameter only prevents reassignment inside the method and changes nothing for
     * callers.
     */
    public TransporterInfoResponse setAllowRepositoryManagementCapability(final boolean allowRepositoryManagementCapability) {
        this.allowRepositoryManagementCapability = allowRepositoryManagementCapability;
        return this;
    }

    public boolean isAllowVmwarevSphereCapability() {
        return allowVmwarevSphereCapability;
    }

    public TransporterInfoResponse setAllowVmwarevSphereCapability(final boolean allowVmwarevSphereCapability) {
        this.allowVmwarevSphereCapability = allowVmwarevSphereCapability;
        return this;
    }

    public boolean isTapeManagementSupport() {
        return tapeManagementSupport;
    }

    /**
     * Like every other support setter, this is called in the chain only when the runtime info is
     * valid.
     */
    public TransporterInfoResponse setTapeManagementSupport(boolean tapeManagementSupport) {
        this.tapeManagementSupport = tapeManagementSupport;
        return this;
    }
}
