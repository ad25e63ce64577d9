package com.company.product.api.services.hypervisor.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The details of a discovery item shown in the inventory, whatever its hypervisor type: the caller
 * sets {@code vid} and {@code hvType}; the type's collector fills the common state and the settings
 * its type has (the others stay null). Values whose kind differs between types (the type of the
 * item, the connection and account types) keep the type's own value.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class InventoryDiscoveryItemDto {

    // ------------------------------------------------------------ identity and state
    private String vid;
    private ApiConstants.HvType hvType;
    private String name;
    private ApiConstants.STATE state;
    private ApiConstants.DISCOVERY_ITEM_STATUS status;
    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;
    private boolean preventModification;
    private boolean locked;
    private boolean wasDiscoveredOnce;
    private boolean wasEdited;
    private Integer progress;
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;

    // ------------------------------------------------------------ settings of the item's type
    private Object type;
    private String host;
    private Number port;
    private String username;
    private String password;
    /**
     * Cloud accounts.
     */
    private String accessKey;
    private List<String> regions;
    private Number bucketCount;
    /**
     * Azure.
     */
    private String storageAccount;
    private Object storageAccountType;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    private Number azureBlobContainerCount;
    /**
     * NAS shares.
     */
    private String path;
    private Number capacity;
    private Object transporterId;
    private String transporterName;
    private String advancedMountOptions;
    private Object connectionType;
    /**
     * Oracle databases.
     */
    private String databaseSid;
    private String databaseName;
    private String osUsername;
    private String dbUsername;
    private String dbPassword;
    private Number sshPort;
    private Number databaseSize;
    private String databaseVersion;
}
