/*
 * Wraps a single VirtualMachine as the result of accounting a virtual machine. Lombok supplies an
 * empty constructor, a constructor taking the machine, and chained setters.
 */
package com.company.product.hypervisors.proxmox.discovery.core.call;

import static lombok.AccessLevel.PRIVATE;

import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@Getter
@FieldDefaults(level = PRIVATE)
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class AccountVirtualMachineResponse {
    private VirtualMachine vm;
}
