/*
 * Installs the Linux agent through the LinuxAgentService bean over SSH, against an sshd that
 * sshd() starts on loopback, using an installer script written into the package storage folder.
 * The script lays out the agent folder at AGENT and records its own arguments, so the tests can
 * check what the service ran and what it wrote there. Every SSH session runs in its own mount
 * namespace with the test's opt directory bound on /opt, so AGENT inside a session lands under the
 * temporary directory. Each test is skipped unless sshd exists, the JVM runs as root and unshare
 * can create a mount namespace, and it kills sshd through its pid file when done.
 */
package com.company.product.services.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.transporter.storage.PackageStorageService;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Behind the licence check of the physical machine's agent installation: the Linux agent is installed over SSH
 * on this machine (Debian's sshd on a free port, root with a 4096-bit RSA key in ssh-keygen's default OpenSSH format;
 * each session has the test's own folder mounted on
 * /opt in a mount namespace of its own, so nothing is written to the machine's /opt) from the agent installer in the
 * package storage (a stand-in that lays out the agent folder), its identity and certificate are written, it is
 * reached through the transporter emulator, a second installation is refused, and clean-up removes it.
 */
public class LinuxAgentServiceImplTest {

    /**
     * Agent folder as the installer script sees it inside an SSH session; through the bind mount
     * it lies under the test's opt directory, at the part of this path after /opt/.
     */
    private static final String AGENT = "/opt/examplevendor/agent";

    @Test
    void agentIsInstalledOverSsh(@TempDir Path dir) throws Exception {
        // Skips rather than fails without root, without sshd at this path, or when unshare -m
        // cannot run, since sshd() needs all three: writing to /run, starting the daemon and the
        // ForceCommand's mount namespace.
        assumeTrue(new File("/usr/sbin/sshd").canExecute() && "root".equals(System.getProperty("user.name"))
                && new ProcessBuilder("unshare", "-m", "true").start().waitFor() == 0);
        Path opt = Files.createDirectories(dir.resolve("opt"));
        // The same folder as AGENT seen from outside the session, where the test checks what the
        // installer and the service wrote.
        Path installed = opt.resolve("examplevendor/agent");
        AgentService service = ProgramInside.context().getBean("LinuxAgentService", AgentService.class);
        Path storage = ProgramInside.bean(PackageStorageService.class).getStorageFolder().toPath();
        Files.createDirectories(storage);
        // Installer body: a bhsvc that prints a version and exits 0, an uninstall that exits 0,
        // two log files, and an installed-with file holding the arguments the service passed; the
        // trailing empty element ends the script with a newline.
        Files.writeString(storage.resolve("agent-linux.sh"), String.join("\n", "#!/bin/sh", "A=" + AGENT, "mkdir -p $A",
                "printf '#!/bin/sh\\necho 11.2.2\\n' > $A/bhsvc", "printf '#!/bin/sh\\nexit 0\\n' > $A/uninstall",
                "chmod 755 $A/bhsvc $A/uninstall", "mkdir -p $A/bh-logs", "echo started > $A/bh-logs/bhsvc.log",
                "echo ready > $A/bh-logs/flr.log", "echo \"$@\" > $A/installed-with", ""));
        int port = sshd(dir);
        Credential root = new Credential(List.of("127.0.0.1"), "root", null).setPrivateKey(Files.readString(dir.resolve("user")));
        try {
            // First installation; it must succeed and return a HostInfo whose port, fingerprint
            // and key are checked next.
            HostInfo agent = ProgramInside.system(() -> service.install(root, port, false, false, null));
            assertEquals(9445, agent.getPort());
            assertNotNull(agent.getFingerprint());
            assertNotNull(agent.getKey());
            // The service ran the installer with exactly these arguments.
            assertEquals("-0 --pam-conf", Files.readString(installed.resolve("installed-with")).trim());
            // The key returned to the caller matches the one DeployUtils.extractKey finds in the
            // bhsvc.id file written into the agent folder.
            assertArrayEquals(agent.getKey(), DeployUtils.extractKey(Files.readAllBytes(installed.resolve("bhsvc.id"))));
            assertTrue(Files.readString(installed.resolve("certificate.pem")).contains("BEGIN CERTIFICATE"));
            // The tmp folder next to the agent folder must not remain.
            assertFalse(Files.exists(opt.resolve("examplevendor/tmp")), "the installer is not left behind");

            // Installing again onto the same host, with the agent from the first run still there,
            // must fail with ALREADY_EXISTS rather than overwrite it.
            AgentServiceException again = assertThrows(AgentServiceException.class,
                    () -> ProgramInside.system(() -> service.install(root, port, false, false, null)));
            assertEquals(AgentServiceConstants.REASON.ALREADY_EXISTS, again.getReason());

            // Cleanup is given the HostInfo from the first installation.
            ProgramInside.system(() -> {
                service.cleanup(agent);
                return null;
            });
            // Cleanup removes the folder above the agent folder as well, not only the agent
            // folder.
            assertFalse(Files.exists(installed.getParent()));
        } finally {
            // sshd runs detached from this JVM, so it is stopped through the pid it wrote to the
            // PidFile set in sshd_config; this runs in finally so a failed assertion does not
            // leave the daemon running.
            new ProcessBuilder("kill", Files.readString(dir.resolve("sshd.pid")).trim()).start().waitFor();
        }
    }

    @Test
    void agentThatDoesNotStartLeavesNoIdentity(@TempDir Path dir) throws Exception {
        assumeTrue(new File("/usr/sbin/sshd").canExecute() && "root".equals(System.getProperty("user.name"))
                && new ProcessBuilder("unshare", "-m", "true").start().waitFor() == 0);
        Path opt = Files.createDirectories(dir.resolve("opt"));
        AgentService service = ProgramInside.context().getBean("LinuxAgentService", AgentService.class);
        Path storage = ProgramInside.bean(PackageStorageService.class).getStorageFolder().toPath();
        Files.createDirectories(storage);
        // This installer's bhsvc exits 1, so the agent cannot start, and the script writes neither
        // logs nor installed-with.
        Files.writeString(storage.resolve("agent-linux.sh"), String.join("\n", "#!/bin/sh", "A=" + AGENT, "mkdir -p $A",
                "printf '#!/bin/sh\\nexit 1\\n' > $A/bhsvc", "printf '#!/bin/sh\\nexit 0\\n' > $A/uninstall",
                "chmod 755 $A/bhsvc $A/uninstall", ""));
        int port = sshd(dir);
        Credential root = new Credential(List.of("127.0.0.1"), "root", null).setPrivateKey(Files.readString(dir.resolve("user")));
        try {
            AgentServiceException failed = assertThrows(AgentServiceException.class,
                    () -> ProgramInside.system(() -> service.install(root, port, false, false, null)));
            // A start failure is reported as GENERIC, not as ALREADY_EXISTS.
            assertEquals(AgentServiceConstants.REASON.GENERIC, failed.getReason());
            // The failed run must not leave bhsvc.id in the agent folder.
            assertFalse(Files.exists(opt.resolve("examplevendor/agent/bhsvc.id")), "a later installation is not refused as existing");
        } finally {
            new ProcessBuilder("kill", Files.readString(dir.resolve("sshd.pid")).trim()).start().waitFor();
        }
    }

    /**
     * Starts sshd on a free loopback port with fresh host and user keys under dir and returns the
     * port once it accepts connections; the caller must kill it through dir/sshd.pid. Fails the
     * test if key generation or the sshd start returns non-zero, or if the port stays closed for
     * 10 seconds.
     */
    public static int sshd(Path dir) throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed so sshd can bind it,
        // and another process could take the port in that gap.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // host gets a 2048-bit key for the daemon and user a 4096-bit key for the client;
        // ssh-keygen writes each to dir/<name> and dir/<name>.pub.
        for (String key : new String[] {"host", "user"}) {
            assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", key.equals("user") ? "4096" : "2048", "-N", "", "-f",
                    dir.resolve(key).toString()).redirectErrorStream(true).start().waitFor());
        }
        // The user public key becomes the only authorized key, so only the matching private key
        // signs in.
        Files.copy(dir.resolve("user.pub"), dir.resolve("authorized_keys"));
        // sshd refuses to start without its privilege separation directory.
        Files.createDirectories(Path.of("/run/sshd"));
        // Config: loopback only, key sign-in only, and StrictModes off so the temporary
        // directory's permissions are not checked; the + lines add legacy key exchange, host key,
        // signature and MAC algorithms to the defaults. ForceCommand wraps every session: unshare
        // -m gives it a private mount namespace, the bind mount puts dir/opt on /opt there, and
        // exec runs the client's requested command from SSH_ORIGINAL_COMMAND with the user's
        // shell.
        Files.writeString(dir.resolve("sshd_config"), String.join("\n", "Port " + port, "ListenAddress 127.0.0.1",
                "HostKey " + dir.resolve("host"), "PidFile " + dir.resolve("sshd.pid"),
                "AuthorizedKeysFile " + dir.resolve("authorized_keys"), "StrictModes no", "UsePAM no",
                "PasswordAuthentication no", "KbdInteractiveAuthentication no", "PermitRootLogin prohibit-password",
                "KexAlgorithms +diffie-hellman-group14-sha1", "HostKeyAlgorithms +ssh-rsa", "PubkeyAcceptedAlgorithms +ssh-rsa",
                "MACs +hmac-sha1",
                "ForceCommand unshare -m sh -c 'mount --bind " + dir.resolve("opt") + " /opt && exec \"$SHELL\" -c \"$SSH_ORIGINAL_COMMAND\"'", ""));
        // sshd forks into the background; the exit code checked here is the launching process's,
        // which is 0 once the config is accepted and the daemon has detached.
        assertEquals(0, new ProcessBuilder("/usr/sbin/sshd", "-f", dir.resolve("sshd_config").toString()).inheritIO().start().waitFor());
        // Polls the port every 100 ms; the first successful connect returns the port, and a
        // refused connect after the 10-second deadline fails with "sshd does not answer".
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return port;
            } catch (java.io.IOException notYet) {
                assertTrue(System.currentTimeMillis() < end, "sshd does not answer");
            }
        }
    }
}
