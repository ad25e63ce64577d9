package com.company.product.lib.netapp.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A node of the cluster (/api/cluster/nodes): its model and ONTAP version.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class NetAppNodeDto extends NetAppDto {

    /**
     * ONTAP version: generation 9, major 6 for "NetApp Release 9.6P1".
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class Version {
        private String full;
        private Integer generation;
        private Integer major;
        private Integer minor;
    }

    private String model;
    private Version version;
}
