/*
 * Adds Windows-only installer settings to the shared package options; its setters return this as
 * the subclass type, so they chain with the inherited setters in any order.
 */
package com.company.product.services.deploy.core.model;

/**
 * Options of the Windows transporter (and agent) installer: the data port range, the install type of the product,
 * and whether the Visual C++ runtimes are left out.
 */
public class WindowsTransporterPackageOptions extends PackageOptions<WindowsTransporterPackageOptions> {

    /**
     * Both ends of the data port range are Integer and stay null until their own setter is called;
     * each end is stored exactly as given.
     */
    private Integer dataPortRangeStart;
    private Integer dataPortRangeEnd;
    private String productInstallTypeUuid;
    /**
     * A primitive, so it is false until setSkipVcRedist(true) is called.
     */
    private boolean skipVcRedist;

    public Integer getDataPortRangeStart() {
        return dataPortRangeStart;
    }

    public WindowsTransporterPackageOptions setDataPortRangeStart(Integer dataPortRangeStart) {
        this.dataPortRangeStart = dataPortRangeStart;
        return this;
    }

    public Integer getDataPortRangeEnd() {
        return dataPortRangeEnd;
    }

    public WindowsTransporterPackageOptions setDataPortRangeEnd(Integer dataPortRangeEnd) {
        this.dataPortRangeEnd = dataPortRangeEnd;
        return this;
    }

    public String getProductInstallTypeUuid() {
        return productInstallTypeUuid;
    }

    public WindowsTransporterPackageOptions setProductInstallTypeUuid(String productInstallTypeUuid) {
        this.productInstallTypeUuid = productInstallTypeUuid;
        return this;
    }

    public boolean isSkipVcRedist() {
        return skipVcRedist;
    }

    public WindowsTransporterPackageOptions setSkipVcRedist(boolean skipVcRedist) {
        this.skipVcRedist = skipVcRedist;
        return this;
    }
}
