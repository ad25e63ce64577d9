package com.company.product.services.util.version.model;

import com.company.product.services.settings.version.BaseProductVersion;

import java.util.Date;

import lombok.Getter;

import org.joda.time.DateTime;

@Getter
public class ProductVersion extends BaseProductVersion {
    private String websiteUrl;
    private String supportEmail;
    private String salesEmail;
    private String productUuid;
    private String updateCheckUrl;
    private String helpCenterUrl;
    private String supportChatUrl;
    private String privacyPolicyUrl;
    private String productPricingUrl;
    private String digitalSignatureCommonName;
    private String digitalSignatureOrganization;
    /**
     * Epoch milliseconds, as toString passes it to a Joda DateTime; may be null.
     */
    private Long releaseDate;
    private String phone;
    private String supportUrl;
    private String knowledgeBaseUrl;
    private String productAcronymName;
    private String productSupportPackageUploadUrl;
    private String zendeskHost;

    /**
     * Several fields get no value here and stay null: supportChatUrl, privacyPolicyUrl,
     * productPricingUrl and knowledgeBaseUrl. Some link fields are empty strings, while supportUrl
     * is explicitly null, so callers must handle both.
     */
    public ProductVersion() {
        super("unknown", "unknown", "unknown", "0", "0", "0", 0L, "unknown");
        websiteUrl = "unknown";
        supportEmail = "support@vendor.example";
        salesEmail = "sales@vendor.example";
        productUuid = "unknown";
        updateCheckUrl = "";
        helpCenterUrl = "";
        digitalSignatureCommonName = "unknown";
        digitalSignatureOrganization = "unknown";
        releaseDate = null;
        phone = "+1 555 010 0000";
        supportUrl = null;
        productAcronymName = "unknown";
        productSupportPackageUploadUrl = "";
        zendeskHost = "";
    }

    public ProductVersion(String company, String companyFull, String productName,
                          String version, String shortVersion, String build, String copyright,
                          String websiteUrl, String supportEmail, String salesEmail,
                          String productUuid, String updateCheckUrl, String helpCenterUrl,
                          String supportChatUrl, String privacyPolicyUrl, String productPricingUrl,
                          String digitalSignatureCommonName, String digitalSignatureOrganization,
                          Long releaseDate, Long buildTimestamp, String phone, String supportUrl,
                          String knowledgeBaseUrl, String productAcronymName,
                          String productSupportPackageUploadUrl, String zendeskHost
    ) {

        super(company, companyFull, productName, version, shortVersion, build, buildTimestamp, copyright);
        this.websiteUrl = websiteUrl;
        this.supportEmail = supportEmail;
        this.salesEmail = salesEmail;
        this.productUuid = productUuid;
        this.updateCheckUrl = updateCheckUrl;
        this.helpCenterUrl = helpCenterUrl;
        this.supportChatUrl = supportChatUrl;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.productPricingUrl = productPricingUrl;
        this.digitalSignatureCommonName = digitalSignatureCommonName;
        this.digitalSignatureOrganization = digitalSignatureOrganization;
        this.releaseDate = releaseDate;
        this.phone = phone;
        this.supportUrl = supportUrl;
        this.knowledgeBaseUrl = knowledgeBaseUrl;
        this.productAcronymName = productAcronymName;
        this.productSupportPackageUploadUrl = productSupportPackageUploadUrl;
        this.zendeskHost = zendeskHost;
    }

    @Override
    public String toString() {
        // buildTimestamp prints in java.util.Date's default format and releaseDate as yyyy/MM/dd
        // in the default time zone. productAcronymName, productPricingUrl and
        // productSupportPackageUploadUrl are not printed.
        return "ProductVersion{" +
                "company='" + getCompany() + '\'' +
                ", companyFull='" + getCompanyFull() + '\'' +
                ", productName='" + getProductName() + '\'' +
                ", version='" + getVersion() + '\'' +
                ", shortVersion='" + getShortVersion() + '\'' +
                ", build='" + getBuild() + '\'' +
                ", buildTimestamp='" + (getBuildTimestamp() == null ? "" : new Date(getBuildTimestamp()).toString()) + '\'' +
                ", copyright='" + getCopyright() + '\'' +
                ", websiteUrl='" + websiteUrl + '\'' +
                ", supportEmail='" + supportEmail + '\'' +
                ", salesEmail='" + salesEmail + '\'' +
                ", updateCheckUrl='" + updateCheckUrl + '\'' +
                ", helpCenterUrl='" + helpCenterUrl + '\'' +
                ", supportChatUrl='" + supportChatUrl + '\'' +
                ", privacyPolicyUrl='" + privacyPolicyUrl + '\'' +
                ", digitalSignatureCommonName='" + digitalSignatureCommonName + '\'' +
                ", digitalSignatureOrganization='" + digitalSignatureOrganization + '\'' +
                ", releaseDate='"
                + (releaseDate != null ? (new DateTime(releaseDate)).toString("yyyy/MM/dd") : "null") + '\'' +
                ", productUuid='" + productUuid + '\'' +
                ", phone='" + phone + '\'' +
                ", supportUrl='" + supportUrl + '\'' +
                ", knowledgeBaseUrl='" + knowledgeBaseUrl + '\'' +
                ", zendeskHost='" + zendeskHost + '\'' +
                '}';
    }
}
