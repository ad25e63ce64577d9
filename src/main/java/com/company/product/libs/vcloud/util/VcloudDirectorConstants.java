package com.company.product.libs.vcloud.util;

/**
 * Constants of the Cloud Director REST API as the client uses them.
 */
public final class VcloudDirectorConstants {

    public static final String API_PATH = "/api";
    public static final String API_VERSION = "37.0";
    public static final String ACCEPT = "application/*+json;version=" + API_VERSION;
    public static final String AUTH_HEADER = "x-vcloud-authorization";
    public static final String BEARER_HEADER = "X-VMWARE-VCLOUD-ACCESS-TOKEN";

    /** Query filter field: the object's id. */
    public static final String FILTER_ID = "id";
    /** Query filter field: the object's name. */
    public static final String FILTER_NAME = "name";
    /** FIQL operator "equals". */
    public static final String FILTER_OPERATOR_MATCHES_CASE_SENSITIVE = "==";
    /** FIQL operator "not equals". */
    public static final String FILTER_OPERATOR_NOT_EQUAL = "!=";
    /** FIQL join: either condition. */
    public static final String FILTER_CONDITION_OR = ",";
    /** FIQL join: both conditions. */
    public static final String FILTER_CONDITION_AND = ";";

    private VcloudDirectorConstants() {
    }
}
