/*
 * Keeps the settings shared by every package installer's options in mutable fields. Each field has
 * a getter and a setter that returns self(), so a chain such as setPort(...).setVersion(...) keeps
 * the subclass type and can go on with subclass setters. Subclasses name themselves as T. Nothing
 * is validated: unset fields stay null, except the dependency list, which starts empty.
 */
package com.company.product.services.deploy.core.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What a package installer is given: the package file and its dependencies, the port the installed service
 * listens on, and the identity of the product it belongs to. Setters return the concrete options type, so calls can
 * be chained across the levels.
 */
public abstract class PackageOptions<T extends PackageOptions<T>> {

    private File packageFile;
    /**
     * Starts as an empty list, and setDependencies swaps null for a new empty list, so
     * getDependencies never returns null; the given list is held and returned as the same object,
     * so later changes by the caller show here.
     */
    private List<Dependency> dependencies = new ArrayList<>();
    private Integer port;
    private String productName;
    private String productUuid;
    private String company;
    private String companyFull;
    private String websiteUrl;
    private String supportEmail;
    private String version;

    /**
     * The unchecked cast holds only when T is the subclass itself, as in TransporterPackageOptions
     * extends PackageOptions<TransporterPackageOptions>; a subclass naming another type for T gets
     * a ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public File getPackageFile() {
        return packageFile;
    }

    public T setPackageFile(File packageFile) {
        this.packageFile = packageFile;
        return self();
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public T setDependencies(List<Dependency> dependencies) {
        this.dependencies = dependencies == null ? new ArrayList<>() : dependencies;
        return self();
    }

    public Integer getPort() {
        return port;
    }

    public T setPort(Integer port) {
        this.port = port;
        return self();
    }

    public String getProductName() {
        return productName;
    }

    public T setProductName(String productName) {
        this.productName = productName;
        return self();
    }

    public String getProductUuid() {
        return productUuid;
    }

    public T setProductUuid(String productUuid) {
        this.productUuid = productUuid;
        return self();
    }

    public String getCompany() {
        return company;
    }

    public T setCompany(String company) {
        this.company = company;
        return self();
    }

    public String getCompanyFull() {
        return companyFull;
    }

    public T setCompanyFull(String companyFull) {
        this.companyFull = companyFull;
        return self();
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public T setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
        return self();
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public T setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
        return self();
    }

    public String getVersion() {
        return version;
    }

    public T setVersion(String version) {
        this.version = version;
        return self();
    }
}
