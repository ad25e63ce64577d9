package com.company.product.services.home.pql.core.call;

import com.company.product.services.home.pql.core.expression.PqlList;

import java.util.List;

import lombok.Data;

/**
 * The toolbar header of the product-qualified-lead offers and the licence types it is shown for.
 */
@Data
public class ProductQualifiedLeadHeaderResponse {

    private String toolbarText;
    private List<String> licenseTypeList;

    /**
     * Null when the header names no licence types.
     */
    public PqlList getLicenseTypes() {
        return ProductQualifiedLeadButtonResponse.toPqlList(licenseTypeList);
    }
}
