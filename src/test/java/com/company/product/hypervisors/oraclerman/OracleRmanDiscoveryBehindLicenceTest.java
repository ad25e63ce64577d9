package com.company.product.hypervisors.oraclerman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.company.product.api.services.hypervisor.HypervisorDiscovery;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.OracleRmanDiscoveryService;
import com.company.product.hypervisors.oraclerman.discovery.core.call.CreateOracleRmanDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.UpdateOracleRmanDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.facade.HypervisorDiscoveryFacade;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Job 57 behind the licence check of OracleRmanDiscoveryFacade.create/update: the database is added and refreshed
 * through the discovery service as the facade does; its host gets a transporter that runs the RMAN and SQL*Plus
 * scripts (the emulated transporter answers them as an open database), and an agent already on the host is reused
 * only once the user confirms it. Removed, the item leaves the transporter in place.
 */
class OracleRmanDiscoveryBehindLicenceTest {

    @Test
    void discoversADatabaseThroughATransporterDeployedOnItsHost() throws Exception {
        String host = "ora-" + System.nanoTime();
        OracleRmanDiscoveryItem di = refresh(create(host));
        assertEquals(Stateful.STATE.OK, di.getState(), String.valueOf(di.getStateInfo().getAlert()));
        OracleRmanDatabase database = ProgramInside.system(() -> ProgramInside.bean(OracleRmanDatabaseService.class).getByDi(di));
        assertEquals("ORCL", database.getName());
        assertEquals(OracleRmanDatabase.STATE.OPENED, database.getState());
        assertEquals(2147483648L, database.getSize());
        assertTrue(database.getVersion().contains("19c"), database.getVersion());
        TransporterHost th = ProgramInside.system(() -> ProgramInside.bean(OracleRmanTransporterHostService.class).getTransporterByDi(di));
        assertEquals(host, th.getHost());
        assertEquals(TransporterHost.TYPE.PHYSICAL, th.getType());

        // removed (through the generic discovery facade, keeping the transporter), the database goes, the transporter stays
        ProgramInside.system(() -> {
            ProgramInside.bean(HypervisorDiscoveryFacade.class).remove(InventoryTypeService.toVid(di), HypervisorDiscovery.TRANSPORTER_REMOVE_ACTION.KEEP);
            return null;
        });
        assertNull(ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).get(OracleRmanDiscoveryItem.class, di.getId())));
        assertNull(ProgramInside.system(() -> ProgramInside.bean(OracleRmanDatabaseService.class).getByDi(di)));
        assertNotNull(ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).get(TransporterHost.class, th.getId())));
    }

    @Test
    void reusesAnAgentAlreadyOnTheHostOnlyOnceConfirmed() throws Exception {
        String host = "ora-agent-" + System.nanoTime();
        DeployPhysicalTransporterRequest agent = new DeployPhysicalTransporterRequest();
        agent.setName(host);
        agent.setHost(host);
        agent.setPort(9446);
        agent.setLocal(false);
        agent.setPreventModification(false);
        agent.setFirewalled(false);
        ProgramInside.system(() -> ProgramInside.bean(ManagePhysicalTransporterOperation.class).deploy(agent));

        OracleRmanDiscoveryItem asked = refresh(create(host));
        assertEquals(Stateful.STATE.INACCESSIBLE, asked.getState());
        assertTrue(asked.getConfirmToProceed());
        assertEquals(CommonConstants.CONFIRM_REASON.REUSE_PHYSICAL_AGENT, asked.getConfirmReason());
        assertTrue(asked.getStateInfo().getAlert().getDescription().contains("agent already runs on " + host),
                asked.getStateInfo().getAlert().getDescription());

        OracleRmanDiscoveryItem confirmed = ProgramInside.system(() -> ProgramInside.bean(OracleRmanDiscoveryService.class)
                .update((UpdateOracleRmanDiscoveryItemRequest) new UpdateOracleRmanDiscoveryItemRequest().setDiscoveryItem(asked)
                        .setConfirmed(true)));
        OracleRmanDiscoveryItem di = refresh(confirmed);
        assertEquals(Stateful.STATE.OK, di.getState(), String.valueOf(di.getStateInfo().getAlert()));
        TransporterHost th = ProgramInside.system(() -> ProgramInside.bean(OracleRmanTransporterHostService.class).getTransporterByDi(di));
        assertEquals(host, th.getName());
        assertEquals(1, ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class)
                .getSortedByName(TransporterHost.class, "host", host)).size());
        assertNotNull(ProgramInside.system(() -> ProgramInside.bean(OracleRmanDatabaseService.class).getByDi(di)));
    }

    private static OracleRmanDiscoveryItem create(String host) throws Exception {
        return ProgramInside.system(() -> ProgramInside.bean(OracleRmanDiscoveryService.class).create(
                new CreateOracleRmanDiscoveryItemRequest().setType(OracleRmanDiscoveryItem.TYPE.LINUX).setDatabaseSid("ORCL")
                        .setHost(host).setSshPort(22).setOsUsername("oracle").setOsPassword("secret")));
    }

    /** The refresh the facade starts after a change, here waited for (not in the background). */
    private static OracleRmanDiscoveryItem refresh(OracleRmanDiscoveryItem item) throws Exception {
        return ProgramInside.system(() -> {
            ProgramInside.bean(OracleRmanDiscoveryService.class).refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                    .setDiscoveryItem(item).setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
            return ProgramInside.bean(GenericResolver.class).get(OracleRmanDiscoveryItem.class, item.getId());
        });
    }
}
