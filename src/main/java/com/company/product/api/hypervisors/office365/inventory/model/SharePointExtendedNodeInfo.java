package com.company.product.api.hypervisors.office365.inventory.model;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Extended info of a SharePoint site node: the vids of the sites of its site collection and of its type group.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class SharePointExtendedNodeInfo {
    private List<String> subSites;
    private String typeGroupVid;
}
