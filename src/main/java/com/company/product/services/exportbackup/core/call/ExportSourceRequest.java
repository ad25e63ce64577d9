/*
 * One item to export, given by the boVid and spVid identifiers, a list of spDiskVids and an
 * optional encryption password id; Lombok generates getters and chained setters.
 */
package com.company.product.services.exportbackup.core.call;

import com.company.product.utils.CommonUtils;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class ExportSourceRequest {

    private String boVid;
    private String spVid;
    private List<String> spDiskVids;
    private Long encryptionPasswordId;

    /**
     * Leaves encryptionPasswordId out of the printed form.
     */
    @Override
    public String toString() {
        return "ExportSourceRequest{" +
                "\nboVid='" + boVid + '\'' +
                ",\n spVid='" + spVid + '\'' +
                ",\n spDiskVids=" + CommonUtils.toString(spDiskVids) +
                '}';
    }
}
