package com.company.product.services.inventory.mining;

import com.company.product.hypervisors.aws.inventory.mining.InventoryAwsQueryBuilder;
import com.company.product.hypervisors.azure.inventory.mining.InventoryAzureQueryBuilder;
import com.company.product.hypervisors.backblaze.inventory.mining.InventoryBackblazeQueryBuilder;
import com.company.product.hypervisors.hpe3par.inventory.mining.InventoryHpe3ParQueryBuilder;
import com.company.product.hypervisors.hyperv.inventory.mining.InventoryHypervQueryBuilder;
import com.company.product.hypervisors.nas.inventory.mining.InventoryNasQueryBuilder;
import com.company.product.hypervisors.nimble.inventory.mining.InventoryHpeNimbleQueryBuilder;
import com.company.product.hypervisors.nutanix.inventory.mining.InventoryNutanixQueryBuilder;
import com.company.product.hypervisors.office365.inventory.mining.InventoryOffice365QueryBuilder;
import com.company.product.hypervisors.oraclerman.inventory.mining.InventoryOracleRmanQueryBuilder;
import com.company.product.hypervisors.physical.inventory.mining.InventoryPhysicalQueryBuilder;
import com.company.product.hypervisors.proxmox.inventory.mining.InventoryProxmoxQueryBuilder;
import com.company.product.hypervisors.vcloud.inventory.mining.InventoryVcloudQueryBuilder;
import com.company.product.hypervisors.vmware.inventory.mining.InventoryVmwareQueryBuilder;
import com.company.product.hypervisors.wasabi.inventory.mining.InventoryWasabiQueryBuilder;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The hypervisor types' parts of the discovery item list, as beans the mining DAOs find.
 */
@Configuration
@Import({InventoryAwsQueryBuilder.class, InventoryAzureQueryBuilder.class, InventoryBackblazeQueryBuilder.class, InventoryHpe3ParQueryBuilder.class,
        InventoryHypervQueryBuilder.class, InventoryNasQueryBuilder.class, InventoryHpeNimbleQueryBuilder.class, InventoryNutanixQueryBuilder.class,
        InventoryOffice365QueryBuilder.class, InventoryOracleRmanQueryBuilder.class, InventoryPhysicalQueryBuilder.class, InventoryProxmoxQueryBuilder.class,
        InventoryVcloudQueryBuilder.class, InventoryVmwareQueryBuilder.class, InventoryWasabiQueryBuilder.class})
public class InventoryMiningConfig {
}
