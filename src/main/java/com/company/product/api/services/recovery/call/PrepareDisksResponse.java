package com.company.product.api.services.recovery.call;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The disks of a backup a disk mount session prepared, from which the ones to mount are chosen.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class PrepareDisksResponse {

    private VirtualMountDisk[] objects = new VirtualMountDisk[0];
}
