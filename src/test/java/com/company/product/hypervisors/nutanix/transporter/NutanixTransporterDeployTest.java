/*
 * Tests that deploy transporters on a Nutanix cluster through the program's own discovery, running
 * inside the program through ProgramInside. Each test first starts its own sshd on ADDRESS for a
 * local user made for the run, and writes trivial installer packages into package storage. It then
 * drives ManageNutanixTransporterOperation.deploy and TransporterService.discover, and checks
 * state, placement, events and the cluster's VMs through the Nutanix REST client. The helper
 * deploy() writes the SSH login into the recorded deployment info before discovering. The second
 * test gives that login through NutanixDiscoveryFacade.updateTransporter instead. Each finally
 * block kills the sshd by its pid file and deletes the user, so the next test can make the same
 * user again.
 */
package com.company.product.hypervisors.nutanix.transporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.discovery.core.call.CreateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.facade.NutanixDiscoveryFacade;
import com.company.product.hypervisors.nutanix.transporter.core.call.DeployNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.UpdateNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.hypervisors.nutanix.transporter.operations.ManageNutanixTransporterOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.event.EventError119;
import com.company.product.services.transporter.core.event.TransporterDeployedEvent;
import com.company.product.services.transporter.facade.TransporterFacade;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import io.swagger.client.api.ImagesApi;
import io.swagger.client.api.VmsApi;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import nutanix.v2.ApiClient2;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Behind the licence check: a transporter deployed on a Nutanix stand-in cluster, recorded as the console's
 * deploy records it and then discovered, gets its image and VM on the chosen container and network with the static
 * address given, is installed over SSH (an sshd of the test's own on that loopback address, signed in as a user made
 * for the run and removed after it) and discovered OK with the DEPLOYED event; destroying it deletes the VM. A VM
 * configured by DHCP gets no address and the deploy fails with the program's message.
 */
class NutanixTransporterDeployTest {

    private static final String ADDRESS = "127.0.0.62";
    /**
     * Computed once per class load, so both tests and both finally blocks use the same name, for
     * example nanoTime 123456789012 gives "ntx789012". The first test's userdel is what lets the
     * second test's useradd succeed.
     */
    private static final String USER = "ntx" + System.nanoTime() % 1_000_000;

    @Test
    void deploysInstallsDiscoversAndDestroysTheTransporterVm(@TempDir Path dir) throws Exception {
        // useradd, chpasswd, chown, userdel and creating /run/sshd all need root, so the test is
        // skipped rather than failed elsewhere.
        assumeTrue(new File("/usr/sbin/sshd").canExecute() && "root".equals(System.getProperty("user.name")));
        // A fresh random password for each run serves both as the user's login password and as the
        // one the sudo script checks.
        String password = UUID.randomUUID().toString();
        // sshd is up before any deploy, because the discovery inside deploy() installs over SSH.
        // The try block starts only after this returns, so the cleanup in finally always has a pid
        // file to kill.
        int sshPort = sshd(dir, password);
        try {
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            NutanixDiscoveryService service = ProgramInside.bean(NutanixDiscoveryService.class);
            // The host, port and admin/secret login given here are the same ones onCluster uses to
            // query VMs directly, so the two must be kept in step.
            NutanixDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateNutanixDiscoveryItemRequest()
                    .setName("ntnx-dep").setHost("ntnx-dep.lab.local").setUsername("admin").setPassword("secret").setPort(9440)));
            // The refresh records the cluster, storage containers and networks that the lookups
            // below read.
            ProgramInside.system(() -> {
                service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
                return null;
            });
            // Both package files are overwritten, the disk image too, with the same one-line shell
            // script.
            File packages = ProgramInside.bean(PackageStorageService.class).getStorageFolder();
            for (String name : new String[] {"transporter-disk-linux-x86-64.qcow2", "transporter-linux-x86-64.sh"}) {
                Files.writeString(packages.toPath().resolve(name), "exit 0\n"); // an installer that runs, whatever another test left
            }
            // The discovery item is re-read by id inside the system call. getSingleByAttribute
            // expects exactly one cluster for this item.
            NutanixCluster cluster = ProgramInside.system(() -> gr.getSingleByAttribute(NutanixCluster.class, null, "discoveryItem",
                    gr.get(NutanixDiscoveryItem.class, di.getId())));
            // getLast takes whichever container the resolver lists last. The placement check
            // compares against this same id, so any choice works.
            StorageContainer container = ProgramInside.system(() -> gr.getMultipleByAttribute(StorageContainer.class, null,
                    StorageContainer.COLUMN_CLUSTER, cluster).getLast());
            // Networks are looked up by discovery item, not by cluster.
            Network network = ProgramInside.system(() -> gr.getMultipleByAttribute(Network.class, null, Network.COLUMN_DI,
                    gr.get(NutanixDiscoveryItem.class, di.getId())).getLast());

            // STATIC mode makes the deploy apply ADDRESS, which the next assertions check.
            TransporterHost th = deploy(cluster, container, network, "ntnx-dep-tr", NutanixDeploymentInfo.IP_CONFIGURATION_MODE.STATIC,
                    password, sshPort);
            // The alert goes into the failure message, so a failed install or discovery shows its
            // reason.
            assertEquals(Stateful.STATE.OK, th.getStateInfo().getState(), String.valueOf(th.getStateInfo().getAlert()));
            assertEquals(ADDRESS, th.getHost());
            VirtualMachine vm = th.getNutanixDeploymentInfo().getVm();
            // A two-element array lets the lambda passed to gr.read hand back values, because
            // captured locals must be effectively final.
            Long[] placedOn = new Long[2];
            gr.read(() -> {
                // The VM is re-read and its disk and NIC relations are walked inside gr.read. Only
                // the first disk and the first NIC are checked.
                VirtualMachine local = gr.get(VirtualMachine.class, vm.getId());
                placedOn[0] = local.getVirtualDisks().getFirst().getStorageContainer().getId();
                placedOn[1] = local.getVirtualNics().getFirst().getNetwork().getId();
            });
            assertEquals(container.getId(), placedOn[0]);
            assertEquals(network.getId(), placedOn[1]);
            // Events from earlier runs may share this name, so a match on the transporter's name
            // in the description picks out this deploy.
            List<Event> deployed = ProgramInside.system(() -> gr.getMultipleByAttribute(Event.class, null, "name",
                    EventService.getName(TransporterDeployedEvent.class)));
            assertTrue(deployed.stream().anyMatch(e -> String.valueOf(e.getDescription()).contains("ntnx-dep-tr")), "the DEPLOYED event");
            // onCluster asks the cluster's API directly, independent of what the program recorded.
            assertTrue(onCluster(vm.getUuid()));

            // The same ADDRESS is passed here, but in DHCP mode the VM gets no address, so
            // discovery cannot reach it.
            TransporterHost noAddress = deploy(cluster, container, network, "ntnx-dep-dhcp", NutanixDeploymentInfo.IP_CONFIGURATION_MODE.DHCP,
                    password, sshPort);
            assertEquals(Stateful.STATE.INACCESSIBLE, noAddress.getStateInfo().getState());
            // The failure is looked for as an EventError119 whose description carries the
            // localized text of that message key.
            List<Event> failed = ProgramInside.system(() -> gr.getMultipleByAttribute(Event.class, null, "name",
                    EventService.getName(EventError119.class)));
            assertTrue(failed.stream().anyMatch(e -> String.valueOf(e.getDescription()).contains(Lang.get("services.transporter.update.alert.text5"))),
                    "the no-address alarm");

            // Both transporters are removed with destroy, and each one's VM must then be gone from
            // the cluster.
            for (TransporterHost removed : new TransporterHost[] {th, noAddress}) {
                // The VM uuid is read before the remove, so it is still at hand for the check
                // afterwards.
                String uuid = ProgramInside.system(() -> gr.get(TransporterHost.class, removed.getId()).getNutanixDeploymentInfo().getVm().getUuid());
                ProgramInside.system(() -> {
                    ProgramInside.bean(TransporterService.class).remove(new RemoveTransporterRequest().setInstance(removed).setDestroy(true));
                    return null;
                });
                assertTrue(!onCluster(uuid), "the VM is deleted");
            }
        } finally {
            // The pid file named in sshd_config lies in dir, and the relative path resolves
            // because dir is the working directory. userdel -f removes the user even while it
            // still has a session.
            new ProcessBuilder("sh", "-c", "kill $(cat sshd.pid)").directory(dir.toFile()).start().waitFor();
            new ProcessBuilder("userdel", "-f", USER).start().waitFor();
        }
    }

    /**
     * A deploy whose discovery cannot sign in to the appliance (the login the deploy records) is finished from the
     * console: the login given through the console's transporter update, the next discovery deploys again in place of
     * the first try's VM (one VM on the cluster), installs and discovers the transporter OK with the DEPLOYED event; an
     * update of the deployed transporter leaves a change pending; the console's remove with destroy deletes the VM.
     */
    @Test
    void theConsolesUpdateGivesTheLoginAndTheNextDiscoveryDeploysInPlaceOfTheFirstVm(@TempDir Path dir) throws Exception {
        // Same root and sshd gate as the first test.
        assumeTrue(new File("/usr/sbin/sshd").canExecute() && "root".equals(System.getProperty("user.name")));
        String password = UUID.randomUUID().toString();
        int sshPort = sshd(dir, password);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        NutanixDiscoveryService service = ProgramInside.bean(NutanixDiscoveryService.class);
        // id[0] stays non-null while the transporter exists. The finally block uses that to remove
        // it with destroy if the test stops early.
        Long[] id = new Long[1];
        try {
            NutanixDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateNutanixDiscoveryItemRequest()
                    .setName("ntnx-retry").setHost("ntnx-retry.lab.local").setUsername("admin").setPassword("secret").setPort(9440)));
            ProgramInside.system(() -> {
                service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
                return null;
            });
            File packages = ProgramInside.bean(PackageStorageService.class).getStorageFolder();
            for (String name : new String[] {"transporter-disk-linux-x86-64.qcow2", "transporter-linux-x86-64.sh"}) {
                Files.writeString(packages.toPath().resolve(name), "exit 0\n");
            }
            NutanixCluster cluster = ProgramInside.system(() -> gr.getSingleByAttribute(NutanixCluster.class, null, "discoveryItem",
                    gr.get(NutanixDiscoveryItem.class, di.getId())));
            StorageContainer container = ProgramInside.system(() -> gr.getMultipleByAttribute(StorageContainer.class, null,
                    StorageContainer.COLUMN_CLUSTER, cluster).getLast());
            Network network = ProgramInside.system(() -> gr.getMultipleByAttribute(Network.class, null, Network.COLUMN_DI,
                    gr.get(NutanixDiscoveryItem.class, di.getId())).getLast());
            // Built like the request in deploy(), but no login is written afterwards, so the first
            // discovery cannot sign in to the appliance.
            DeployNutanixTransporterRequest request = new DeployNutanixTransporterRequest().setClusterId(cluster.getId())
                    .setStorageContainerId(container.getId()).setNetworkId(network.getId())
                    .setIpConfigurationMode(NutanixDeploymentInfo.IP_CONFIGURATION_MODE.STATIC).setIpAddress(ADDRESS)
                    .setSubnetMask("255.0.0.0").setDefaultGateway(ADDRESS);
            // Transporter port 9446, data ports 9448 to 10000 and load factor 6, as in deploy().
            request.setName("ntnx-retry-tr").setPort(9446).setDataPortRangeStart(9448).setDataPortRangeEnd(10000).setLoadFactor(6)
                    .setLocal(false).setPreventModification(false).setFirewalled(false);
            id[0] = ProgramInside.system(() -> ProgramInside.bean(ManageNutanixTransporterOperation.class).deploy(request).getTransporterHost()).getId();
            // This discovery has no appliance login, so it ends INACCESSIBLE, which the assertion
            // below checks.
            discover(id[0]);
            // The first try's VM uuid is kept only to name it in the one-VM assertion's message.
            String firstVm = ProgramInside.system(() -> gr.get(TransporterHost.class, id[0]).getNutanixDeploymentInfo().getVm().getUuid());
            assertEquals(Stateful.STATE.INACCESSIBLE, ProgramInside.system(() -> gr.get(TransporterHost.class, id[0])).getStateInfo().getState());

            NutanixDiscoveryFacade facade = ProgramInside.bean(NutanixDiscoveryFacade.class);
            // The console's update supplies the user, sshd port and password for this transporter
            // id.
            ProgramInside.system(() -> {
                facade.updateTransporter((UpdateNutanixTransporterRequest) new UpdateNutanixTransporterRequest().setUsername(USER)
                        .setSshPort(sshPort).setPassword(password).setId(id[0]));
                return null;
            });
            // Now that the login is known, this discovery deploys again, replacing the first VM,
            // then installs and reaches OK.
            discover(id[0]);
            TransporterHost th = ProgramInside.system(() -> gr.get(TransporterHost.class, id[0]));
            assertEquals(Stateful.STATE.OK, th.getStateInfo().getState(), String.valueOf(th.getStateInfo().getAlert()));
            List<Event> deployed = ProgramInside.system(() -> gr.getMultipleByAttribute(Event.class, null, "name",
                    EventService.getName(TransporterDeployedEvent.class)));
            assertTrue(deployed.stream().anyMatch(e -> String.valueOf(e.getDescription()).contains("ntnx-retry-tr")), "the DEPLOYED event");
            String vm = th.getNutanixDeploymentInfo().getVm().getUuid();
            // A client of its own against the cluster, using the discovery item's host and login.
            VmsApi vms = new VmsApi(new ApiClient2("ntnx-retry.lab.local", 9440, "admin", "secret"));
            // Exactly one VM on the cluster carries the transporter's name, and it is the recorded
            // one. So the first try's VM did not survive next to it.
            assertEquals(List.of(vm), vms.getVMs().stream()
                    .filter(v -> "ntnx-retry-tr".equals(v.getName())).map(v -> v.getUuid()).toList(), "one VM, not the first try's " + firstVm);
            // Likewise, exactly one image carries the transporter's name after the second deploy.
            assertEquals(1, new ImagesApi(new ApiClient2("ntnx-retry.lab.local", 9440, "admin", "secret")).getImages().stream()
                    .filter(i -> "ntnx-retry-tr".equals(i.name())).count(), "one image");

            // An update of a transporter that is already deployed, here with a changed
            // description, leaves the change pending instead of applying it at once.
            ProgramInside.system(() -> {
                facade.updateTransporter((UpdateNutanixTransporterRequest) new UpdateNutanixTransporterRequest().setUsername(USER)
                        .setSshPort(sshPort).setPassword("$FAKE_PASSWORD$").setDescription("changed").setId(id[0]));
                return null;
            });
            assertEquals(StateInfo.CHANGE_STATUS.CHANGE_PENDING,
                    ProgramInside.system(() -> gr.get(TransporterHost.class, id[0])).getStateInfo().getChangeStatus());

            ProgramInside.system(() -> {
                // The second argument asks for destroy, as the class comment's remove with
                // destroy.
                ProgramInside.bean(TransporterFacade.class).removeTransporter(id[0], true);
                return null;
            });
            // Cleared right after the remove so the finally block does not remove the transporter
            // a second time.
            id[0] = null;
            assertTrue(vms.getVMs().stream().noneMatch(v -> v.getUuid().equals(vm)), "the VM is deleted");
        } finally {
            new ProcessBuilder("sh", "-c", "kill $(cat sshd.pid)").directory(dir.toFile()).start().waitFor();
            new ProcessBuilder("userdel", "-f", USER).start().waitFor();
            // Reached with a non-null id only when the test stopped before the console's remove.
            // Destroy then takes the VM off the cluster too.
            if (id[0] != null) {
                ProgramInside.system(() -> {
                    ProgramInside.bean(TransporterService.class).remove(new RemoveTransporterRequest().setInstance(gr.get(TransporterHost.class, id[0]))
                            .setDestroy(true));
                    return null;
                });
            }
        }
    }

    /**
     * Runs one discovery of the transporter with this id, re-read from the resolver so it sees the
     * latest saved login. Any exception is swallowed, and callers judge the outcome from the state
     * they read afterwards.
     */
    private static void discover(Long id) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        ProgramInside.system(() -> {
            try {
                ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(gr.get(TransporterHost.class, id)));
            } catch (Exception failed) {
                // the transporter's state and alarm tell
            }
            return null;
        });
    }

    /** Records the transporter as the console's deploy does, signs its appliance user in to the test's sshd, and discovers it. */
    private static TransporterHost deploy(NutanixCluster cluster, StorageContainer container, Network network, String name,
            NutanixDeploymentInfo.IP_CONFIGURATION_MODE mode, String password, int sshPort) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // The caller picks the IP mode. ADDRESS is always passed as the address and as the
        // gateway, even for DHCP.
        DeployNutanixTransporterRequest request = new DeployNutanixTransporterRequest().setClusterId(cluster.getId())
                .setStorageContainerId(container.getId()).setNetworkId(network.getId()).setIpConfigurationMode(mode).setIpAddress(ADDRESS)
                .setSubnetMask("255.0.0.0").setDefaultGateway(ADDRESS);
        request.setName(name).setPort(9446).setDataPortRangeStart(9448).setDataPortRangeEnd(10000).setLoadFactor(6)
                .setLocal(false).setPreventModification(false).setFirewalled(false);
        // The deploy records the transporter but no appliance login. The login is written below
        // before discovery.
        TransporterHost th = ProgramInside.system(() -> ProgramInside.bean(ManageNutanixTransporterOperation.class).deploy(request).getTransporterHost());
        ProgramInside.system(() -> {
            // The saved record is changed inside gr.write, so the discovery below, which re-reads
            // the host by id, sees the user, password and sshd port.
            gr.write(() -> {
                TransporterHost local = gr.get(TransporterHost.class, th.getId());
                local.getNutanixDeploymentInfo().setUsername(USER).setPassword(password).setSshPort(sshPort);
                gr.save(local);
            });
            try {
                ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(gr.get(TransporterHost.class, th.getId())));
            } catch (Exception failed) {
                // the transporter's state and alarm tell
            }
            return null;
        });
        // Re-read after discovery so the returned object carries the state and alert that
        // discovery left.
        return ProgramInside.system(() -> gr.get(TransporterHost.class, th.getId()));
    }

    /**
     * Bound to the first test's discovery host and login. The second test builds its own VmsApi.
     */
    private static boolean onCluster(String uuid) {
        return new VmsApi(new ApiClient2("ntnx-dep.lab.local", 9440, "admin", "secret")).getVMs().stream().anyMatch(v -> v.getUuid().equals(uuid));
    }

    /**
     * An sshd of the test's own on the address and a free port, for a user made for the run with the password (as the
     * real-time replication run test starts its own).
     */
    private static int sshd(Path dir, String password) throws Exception {
        int port;
        // Port 0 lets the system pick a free port on ADDRESS. The socket is closed again before
        // sshd binds the same port.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName(ADDRESS))) {
            port = s.getLocalPort();
        }
        // A 2048-bit RSA host key in PEM format with an empty passphrase (-N "") is written as
        // host and host.pub in dir.
        assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f",
                dir.resolve("host").toString()).redirectErrorStream(true).start().waitFor());
        Path home = Files.createDirectories(dir.resolve("home"));
        // -M makes no home directory and -N no group of the user's own. The home is made above
        // inside dir and handed over by chown below.
        assertEquals(0, new ProcessBuilder("useradd", "-M", "-N", "-s", "/bin/sh", "-d", home.toString(), USER).inheritIO().start().waitFor());
        // chpasswd reads "user:password" lines from standard input. Closing the stream gives it
        // end of input, so it can finish and exit.
        Process chpasswd = new ProcessBuilder("chpasswd").start();
        chpasswd.getOutputStream().write((USER + ":" + password + "\n").getBytes());
        chpasswd.getOutputStream().close();
        assertEquals(0, chpasswd.waitFor());
        // the appliance's sudo: checks the password and runs the command as the user
        Path bin = Files.createDirectories(home.resolve("bin"));
        // The script only accepts "sudo -S -p '' command": $1 is -S, $2 is -p and $3 is empty. It
        // drops those three arguments, reads one line from stdin and execs the rest only if that
        // line equals the password. Example: "sudo -S -p '' id" with "<password>\n" on stdin runs
        // id, and any other prefix or password exits 1.
        Files.writeString(bin.resolve("sudo"), String.join("\n", "#!/bin/sh", "[ \"$1 $2 $3\" = \"-S -p \" ] || exit 1", "shift 3",
                "read p; [ \"$p\" = \"" + password + "\" ] || exit 1", "exec \"$@\"", ""));
        // Executable for every user, not just the owner, because the run's user runs it.
        bin.resolve("sudo").toFile().setExecutable(true, false);
        // The user's home lies inside dir, so the non-root user needs execute permission on dir to
        // reach it.
        dir.toFile().setExecutable(true, false);
        assertEquals(0, new ProcessBuilder("chown", "-R", USER, home.toString()).start().waitFor());
        // OpenSSH's sshd refuses to start without its privilege-separation directory.
        Files.createDirectories(Path.of("/run/sshd"));
        // sshd listens only on ADDRESS:port and writes its pid file into dir for the finally
        // blocks. With UsePAM off, the password is checked against the account directly, and only
        // the run's user may sign in. PATH puts bin first, so the script sudo wins over any system
        // sudo. The "+" lines add older key exchange, host key and MAC algorithms to the defaults
        // rather than replacing them.
        Files.writeString(dir.resolve("sshd_config"), String.join("\n", "Port " + port, "ListenAddress " + ADDRESS,
                "HostKey " + dir.resolve("host"), "PidFile " + dir.resolve("sshd.pid"), "UsePAM no", "PasswordAuthentication yes",
                "PermitRootLogin no", "AllowUsers " + USER, "SetEnv PATH=" + bin + ":/usr/bin:/bin", "KexAlgorithms +diffie-hellman-group14-sha1",
                "HostKeyAlgorithms +ssh-rsa", "MACs +hmac-sha1", ""));
        // sshd forks into the background, so waitFor returns once the parent exits. Exit code 0
        // means the config was accepted.
        assertEquals(0, new ProcessBuilder("/usr/sbin/sshd", "-f", dir.resolve("sshd_config").toString()).inheritIO().start().waitFor());
        // Polls every 100 ms for up to 10 seconds until a TCP connection succeeds. After the
        // deadline the assertion in the catch fails the test. The return inside try-with-resources
        // closes the probe socket.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(100)) {
            try (Socket s = new Socket(ADDRESS, port)) {
                return port;
            } catch (java.io.IOException notYet) {
                assertTrue(System.currentTimeMillis() < end, "sshd does not answer");
            }
        }
    }
}
