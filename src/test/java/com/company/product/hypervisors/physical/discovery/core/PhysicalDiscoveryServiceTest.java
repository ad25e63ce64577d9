package com.company.product.hypervisors.physical.discovery.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelItemDto;
import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.UpdatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.discovery.facade.PhysicalDiscoveryFacade;
import com.company.product.services.agent.LinuxAgentServiceImplTest;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Alert;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

/**
 * A Linux machine with an agent added behind the licence check of PhysicalDiscoveryFacade.create (the service
 * call with the request the facade builds) and refreshed: the machine is in the database with what its agent
 * reports (its memory in MB), named by the facade's item and listed in the physical machines tree, and its folders are
 * browsed. Its sign-in is an SSH key stored from the console (an ed25519 key of ssh-keygen, stored beside a
 * 4096-bit RSA one): the keys and a password are listed masked, the key
 * in use is refused removal with the machine named, the password is removed. A Linux machine added without an agent, signed in as root with a
 * 4096-bit RSA key of ssh-keygen, is discovered over the test's own sshd with this machine's disks and memory, and
 * removed. A Windows machine is added with the disks and memory its agent reports, and its drives and folders are
 * browsed; a folder it does not have is not found. An edit of a machine's name keeps its stored credential. A tenant's
 * copy of an item keeps its alert when the master's alert is cleared.
 */
class PhysicalDiscoveryServiceTest {

    @Test
    void addedLinuxMachineIsDiscovered(@TempDir Path dir) throws Exception {
        RunningProgram console = RunningProgram.inside();
        String password = id(console.rpc("CredentialManagement", "createCredential",
                "{\"type\":\"PASSWORD\",\"username\":\"backup\",\"password\":\"secret\"}"));
        // keys as ssh-keygen makes them: a 4096-bit RSA key (over 3 kB) and an ed25519 key
        String rsa = id(console.rpc("CredentialManagement", "createCredential", keyCredential(dir, "rsa", "rsa-4096")));
        String key = id(console.rpc("CredentialManagement", "createCredential", keyCredential(dir, "ed25519", "root")));
        String list = console.rpc("CredentialManagement", "getCredentials");
        assertTrue(list.contains("\"name\":\"backup\",\"type\":\"PASSWORD\"") && list.contains("\"name\":\"root\",\"type\":\"PRIVATE_KEY\"")
                && list.contains("\"name\":\"rsa-4096\",\"type\":\"PRIVATE_KEY\"") && !list.contains("secret") && !list.contains("BEGIN"), list);

        PhysicalDiscoveryService service = ProgramInside.bean(PhysicalDiscoveryService.class);
        PhysicalDiscoveryItem di = ProgramInside.system(() -> service.create(new CreatePhysicalDiscoveryItemRequest()
                .setName("linux-hyp").setType(PhysicalDiscoveryItem.TYPE.LINUX).setHost("linux-hyp.lab.local").setSshPort(22)
                .setCredentialVid(InventoryTypeService.toVid(new Credential().setId(Long.valueOf(key)))).setUseExistingAgent(true)));
        ProgramInside.system(() -> {
            service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
            return null;
        });
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        PhysicalMachine[] pm = new PhysicalMachine[1];
        gr.read(() -> pm[0] = gr.getSingleByAttribute(PhysicalMachine.class, null, "discoveryItem", gr.get(PhysicalDiscoveryItem.class, di.getId())));
        assertNotNull(pm[0]);
        assertEquals("linux-hyp.lab.local", pm[0].getHostnameOrIp());
        assertEquals(PhysicalMachine.TYPE.LINUX, pm[0].getType());
        assertNotNull(pm[0].getOsName());
        assertEquals((memoryMb() + 3) / 4 * 4, pm[0].getMemorySize()); // in MB, rounded up to a multiple of 4

        // what the console then shows: the item naming its machine, and the machine in the physical machines tree
        String vid = InventoryTypeService.toVid(pm[0]);
        assertEquals(vid, ProgramInside.system(() -> ProgramInside.bean(PhysicalDiscoveryFacade.class).getDiscoveryItem(di.getId()))
                .getPhysicalMachineVid());
        List<InventoryNode> groups = ProgramInside.system(() -> ProgramInside.bean(InventoryNodeService.class).collect(
                new CollectInventoryRequest().setViewType(ApiConstants.INVENTORY_VIEW_TYPE.PHYSICAL_MACHINES)));
        assertTrue(groups.stream().flatMap(g -> g.getChildren().stream()).anyMatch(n -> vid.equals(n.getVid())));
        assertEquals("[docs, music]", folders(di, pm[0], "home"));

        assertTrue(console.rpc("CredentialManagement", "canRemoveCredential", key).contains("linux-hyp"));
        String refused = console.rpc("CredentialManagement", "removeCredential", key);
        assertTrue(refused.contains(Lang.get("services.credential.remove.in.use", "root", "linux-hyp")), refused);
        console.rpc("CredentialManagement", "removeCredential", password);
        console.rpc("CredentialManagement", "removeCredential", rsa);
        list = console.rpc("CredentialManagement", "getCredentials");
        assertTrue(list.contains("\"name\":\"root\"") && !list.contains("\"name\":\"backup\""), list);
    }

    @Test
    void linuxMachineAddedWithAKeyIsDiscoveredOverSsh(@TempDir Path dir) throws Exception {
        assumeTrue(new File("/usr/sbin/sshd").canExecute() && "root".equals(System.getProperty("user.name"))
                && new ProcessBuilder("unshare", "-m", "true").start().waitFor() == 0);
        RunningProgram console = RunningProgram.inside();
        // root signs in with a new 4096-bit RSA key of ssh-keygen (its default OpenSSH format), stored from the console
        String key = id(console.rpc("CredentialManagement", "createCredential", keyCredential(dir, "rsa", "root")));
        Files.createDirectories(dir.resolve("opt"));
        int port = LinuxAgentServiceImplTest.sshd(dir);
        PhysicalDiscoveryService service = ProgramInside.bean(PhysicalDiscoveryService.class);
        PhysicalDiscoveryItem[] di = new PhysicalDiscoveryItem[1];
        try {
            Files.copy(dir.resolve("id_rsa.pub"), dir.resolve("authorized_keys"), StandardCopyOption.REPLACE_EXISTING);
            di[0] = ProgramInside.system(() -> service.create(new CreatePhysicalDiscoveryItemRequest()
                    .setName("linux-ssh").setType(PhysicalDiscoveryItem.TYPE.LINUX).setHost("127.0.0.1").setSshPort(port)
                    .setCredentialVid(InventoryTypeService.toVid(new Credential().setId(Long.valueOf(key)))).setUseExistingAgent(false)));
            ProgramInside.system(() -> {
                service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di[0]));
                return null;
            });
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            List<String> disks = new ArrayList<>();
            long[] memory = new long[1];
            gr.read(() -> {
                PhysicalMachine pm = gr.getSingleByAttribute(PhysicalMachine.class, null, "discoveryItem", gr.get(PhysicalDiscoveryItem.class, di[0].getId()));
                pm.getDisks().forEach(d -> disks.add(d.getName() + " " + d.getSize()));
                memory[0] = pm.getMemorySize();
            });
            assertEquals((memoryMb() + 3) / 4 * 4, memory[0]);
            // the disks of this machine, as its /sys/block tells them (sectors of 512 bytes)
            assertFalse(disks.isEmpty(), "no disk discovered");
            for (String disk : disks) {
                String name = disk.substring("/dev/".length(), disk.indexOf(' '));
                assertEquals(name + " " + Long.parseLong(Files.readString(Path.of("/sys/block", name, "size")).trim()) * 512,
                        disk.substring("/dev/".length()));
            }
        } finally {
            // the emulated agents' machine is one: other tests add it under their own item
            if (di[0] != null) {
                ProgramInside.system(() -> {
                    service.remove(di[0]);
                    return null;
                });
            }
            console.rpc("CredentialManagement", "removeCredential", key);
            new ProcessBuilder("kill", Files.readString(dir.resolve("sshd.pid")).trim()).start().waitFor();
        }
    }

    /** A key credential of the user with a new key of ssh-keygen of that type. */
    private static String keyCredential(Path dir, String type, String user) throws Exception {
        Path file = dir.resolve("id_" + type);
        assertEquals(0, new ProcessBuilder(type.equals("rsa") ? List.of("ssh-keygen", "-q", "-t", "rsa", "-b", "4096", "-N", "", "-f", file.toString())
                : List.of("ssh-keygen", "-q", "-t", type, "-N", "", "-f", file.toString())).redirectErrorStream(true).start().waitFor());
        JsonObject credential = new JsonObject();
        credential.addProperty("type", "PRIVATE_KEY");
        credential.addProperty("username", user);
        credential.addProperty("privateKey", Files.readString(file));
        credential.addProperty("privateKeyFileName", file.getFileName().toString());
        return credential.toString();
    }

    private static String id(String answer) {
        return answer.replaceAll("(?s).*\"id\":(\\d+).*", "$1");
    }

    @Test
    void addedWindowsMachineIsDiscoveredAndBrowsed() throws Exception {
        PhysicalDiscoveryService service = ProgramInside.bean(PhysicalDiscoveryService.class);
        PhysicalDiscoveryItem di = ProgramInside.system(() -> service.create(new CreatePhysicalDiscoveryItemRequest()
                .setName("win-hyp").setType(PhysicalDiscoveryItem.TYPE.WINDOWS).setHost("win-hyp.lab.local")
                .setUsername("LAB\\administrator").setPassword("secret").setUseExistingAgent(true)));
        ProgramInside.system(() -> {
            service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
            return null;
        });
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        PhysicalMachine[] pm = new PhysicalMachine[1];
        int[] disks = new int[1];
        gr.read(() -> {
            pm[0] = gr.getSingleByAttribute(PhysicalMachine.class, null, "discoveryItem", gr.get(PhysicalDiscoveryItem.class, di.getId()));
            disks[0] = pm[0].getDisks().size();
        });
        assertEquals(PhysicalMachine.TYPE.WINDOWS, pm[0].getType());
        assertTrue(disks[0] > 0);
        assertEquals("[physical-" + di.getId() + "]", folders(di, pm[0], null));
        assertEquals("[docs, music]", folders(di, pm[0], "C:/home"));
        assertEquals(memoryMb(), pm[0].getMemorySize());
        // a folder that does not exist is reported as not found
        FileLevelResponseDto missing = ProgramInside.system(() -> ProgramInside.bean(PhysicalMachineService.class).getFolders(pm[0], di, "C:/no-such-folder"));
        assertEquals(Lang.get("physical.filelevel.windows.error.file.not.found.exception"), missing.getErrorMessage());
        assertFalse(missing.isExist());
    }

    @Test
    void nameEditKeepsTheStoredCredential() throws Exception {
        RunningProgram console = RunningProgram.inside();
        String password = id(console.rpc("CredentialManagement", "createCredential",
                "{\"type\":\"PASSWORD\",\"username\":\"operator\",\"password\":\"secret\"}"));
        String credentialVid = InventoryTypeService.toVid(new Credential().setId(Long.valueOf(password)));
        PhysicalDiscoveryService service = ProgramInside.bean(PhysicalDiscoveryService.class);
        PhysicalDiscoveryItem di = ProgramInside.system(() -> service.create(new CreatePhysicalDiscoveryItemRequest()
                .setName("win-edit").setType(PhysicalDiscoveryItem.TYPE.WINDOWS).setHost("win-edit.lab.local")
                .setCredentialVid(credentialVid).setUseExistingAgent(true)));
        // the edit names only the new name, as the console sends it
        PhysicalDiscoveryItem edited = ProgramInside.system(() -> service.update(
                (UpdatePhysicalDiscoveryItemRequest) new UpdatePhysicalDiscoveryItemRequest().setDiscoveryItem(di).setName("win-edited")));
        assertEquals("win-edited", edited.getName());
        assertEquals(credentialVid, edited.getCredentialVid());
        ProgramInside.system(() -> {
            service.remove(edited);
            return null;
        });
        console.rpc("CredentialManagement", "removeCredential", password);
    }

    @Test
    void tenantCopyKeepsItsAlertWhenTheMasterAlertIsCleared() throws Exception {
        PhysicalDiscoveryService service = ProgramInside.bean(PhysicalDiscoveryService.class);
        PhysicalDiscoveryItem di = ProgramInside.system(() -> service.create(new CreatePhysicalDiscoveryItemRequest()
                .setName("win-alert").setType(PhysicalDiscoveryItem.TYPE.WINDOWS).setHost("win-alert.lab.local")
                .setUsername("LAB\\administrator").setPassword("secret").setUseExistingAgent(true)));
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        PhysicalDiscoveryItem[] copy = new PhysicalDiscoveryItem[1];
        gr.write(() -> {
            PhysicalDiscoveryItem master = gr.get(PhysicalDiscoveryItem.class, di.getId());
            master.getStateInfo().setAlert(new Alert().setErrorCode(7L).setTitle("Agent unreachable").setDescription("no answer"));
            gr.save(master);
            // what assigning the item to a tenant stores: a clone of the master item
            copy[0] = gr.save((PhysicalDiscoveryItem) master.cloneInstance(InventoryTypeService.toVid(master)));
        });
        gr.write(() -> gr.save(gr.get(PhysicalDiscoveryItem.class, di.getId()).getStateInfo().setAlert(null)));
        Alert[] alert = new Alert[1];
        gr.read(() -> alert[0] = gr.get(PhysicalDiscoveryItem.class, copy[0].getId()).getStateInfo().getAlert());
        assertEquals("Agent unreachable", alert[0] == null ? null : alert[0].getTitle());
    }

    /** The memory of this machine (the emulated agents' machine) in MB. */
    private static long memoryMb() throws Exception {
        return Long.parseLong(Files.readAllLines(Path.of("/proc/meminfo")).get(0).replaceAll("[^0-9]", "")) / 1024;
    }

    /** The folders the machine's agent lists under the path, after two folders and a file were made there. */
    private static String folders(PhysicalDiscoveryItem di, PhysicalMachine pm, String path) throws Exception {
        File home = new File(new File(TransporterServiceEmulator.getTransporterEmulatorFolder("physical-" + di.getId()),
                TransporterServiceEmulator.FILES_FOLDER), "home");
        assertTrue((new File(home, "docs").mkdirs() || new File(home, "docs").isDirectory()) && (new File(home, "music").mkdirs()
                || new File(home, "music").isDirectory()) && (new File(home, "notes.txt").createNewFile() || new File(home, "notes.txt").isFile()));
        return ProgramInside.system(() -> ProgramInside.bean(PhysicalMachineService.class).getFolders(pm, di, path)).getItems().stream()
                .map(FileLevelItemDto::getFolderName).sorted().collect(Collectors.toList()).toString();
    }
}
