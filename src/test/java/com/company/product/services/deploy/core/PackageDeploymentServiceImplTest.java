/*
 * Runs one test against a real sshd that the test starts itself on loopback. Helpers make RSA keys
 * with ssh-keygen and build endpoints that sign in as root with one of those keys. The order of
 * steps matters: sshd must answer before any call, key detection runs before injection, and the
 * deployment runs twice on one request with the installer rewritten in between. sshd is stopped
 * before the unreachable-port case, which needs no server. The temp folder holds every file that
 * sshd and the service calls share.
 */
package com.company.product.services.deploy.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;

/**
 * Deployment to a Linux host over SSH (the console refuses it without a licence, so the deployment service is
 * driven as the transporter deployment drives it): against Debian's sshd started on a free port, a key is injected
 * and then detected, an installer runs with the port and key options and its failure code comes back, and a host
 * that refuses the key or does not answer is refused.
 */
class PackageDeploymentServiceImplTest {

    @Test
    void deploysOverSsh(@TempDir Path dir) throws Exception {
        // Without an executable sshd or root rights the test is skipped, not failed; sshd runs as
        // root here and the endpoints sign in as root.
        assumeTrue(new File("/usr/sbin/sshd").canExecute() && "root".equals(System.getProperty("user.name")));
        int port;
        // Binding port 0 and closing the socket again yields a port that was free a moment ago;
        // sshd is then told to listen on it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        keygen(dir, "host");
        keygen(dir, "user");
        // Each call writes a PEM private key and its .pub file. host becomes sshd's host key and
        // user the one authorized key; other stays unauthorized for the refused sign-in at the
        // end.
        keygen(dir, "other");
        Files.copy(dir.resolve("user.pub"), dir.resolve("authorized_keys"));
        // OpenSSH's sshd refuses to start when its privilege separation directory is missing.
        Files.createDirectories(Path.of("/run/sshd"));
        // Only key sign-in is left on. StrictModes no lets sshd read the authorized keys from the
        // temp folder whatever its permissions, and the empty last element ends the file with a
        // newline.
        Files.writeString(dir.resolve("sshd_config"), String.join("\n", "Port " + port, "ListenAddress 127.0.0.1",
                "HostKey " + dir.resolve("host"), "PidFile " + dir.resolve("sshd.pid"),
                "AuthorizedKeysFile " + dir.resolve("authorized_keys"), "StrictModes no", "UsePAM no",
                "PasswordAuthentication no", "KbdInteractiveAuthentication no", "PermitRootLogin prohibit-password",
                // the SSH library of the program speaks only these older algorithms
                "KexAlgorithms +diffie-hellman-group14-sha1", "HostKeyAlgorithms +ssh-rsa",
                "PubkeyAcceptedAlgorithms +ssh-rsa", "MACs +hmac-sha1", ""));
        // -D keeps sshd in the foreground, so this Process is sshd itself and destroy stops it; -e
        // sends its log to stderr, which lands in sshd.log.
        Process sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir.resolve("sshd_config").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start();
        try {
            // Polls every 100 ms, for up to 10 s, until a TCP connection to the port succeeds.
            for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(100)) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException notYet) {
                    // If sshd has exited or 10 s have passed, the test is skipped with sshd's log
                    // as the reason.
                    assumeTrue(sshd.isAlive() && System.currentTimeMillis() < end, Files.readString(dir.resolve("sshd.log")));
                }
            }
            PackageDeploymentServiceImpl service = new PackageDeploymentServiceImpl(null, null);
            // Signs in as root with the authorized user key.
            EndpointInfo host = endpoint(port, dir, "user");

            String keyFile = dir.resolve("transporter").resolve("bhsvc.id").toString();
            DetectOrInjectKeyRequest detect = new DetectOrInjectKeyRequest().setEndpointInfo(host).setTargetFile(keyFile).setDetectOnly(true);
            assertEquals(DetectOrInjectKeyResponse.RESULT.NOT_EXIST, service.detectOrInjectKey(detect).getResult());
            // Switching the same request to inject mode writes a key where the first call found
            // none.
            DetectOrInjectKeyResponse injected = service.detectOrInjectKey(detect.setDetectOnly(false));
            assertEquals(DetectOrInjectKeyResponse.RESULT.INJECTED, injected.getResult());
            // detect is the object whose detect-only flag was just cleared, so this call may
            // inject; it finds the key instead and returns the same key.
            DetectOrInjectKeyResponse found = service.detectOrInjectKey(detect);
            assertEquals(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST, found.getResult());
            assertNotNull(injected.getKey());
            assertEquals(injected.getKey(), found.getKey());

            Path installer = dir.resolve("install.sh");
            // The installer writes the port and the inject flag it receives from the deployment
            // into a file under its target folder.
            Files.writeString(installer, "mkdir -p \"$TARGET_FOLDER\" && echo \"$TRANSPORTER_PORT $INJECT_KEY\" > \"$TARGET_FOLDER/installed\"\n");
            Path target = dir.resolve("installed-to");
            DeployPackageRequest deploy = new DeployPackageRequest().setEndpointInfo(host).setForce(true).setTargetFolder(target.toString())
                    .setOptions(new TransporterPackageOptions().setInjectKey(true).setPackageFile(installer.toFile()).setPort(9446));
            assertEquals(DeployPackageResponse.RESULT.DEPLOYED, service.deploy(deploy).getResult());
            assertEquals("9446 1", Files.readString(target.resolve("installed")).trim());

            // The same request runs again with an installer that writes to stderr and exits with
            // 3; that code comes back in the response.
            Files.writeString(installer, "echo no space left >&2; exit 3\n");
            DeployPackageResponse failed = service.deploy(deploy);
            assertEquals(DeployPackageResponse.RESULT.FAILURE, failed.getResult());
            assertEquals(3, failed.getExitCode());

            // The key other is not in authorized_keys, so sign-in fails and the service throws.
            assertThrows(PackageDeploymentServiceException.class,
                    () -> service.detectOrInjectKey(detect.setEndpointInfo(endpoint(port, dir, "other"))));
        } finally {
            // sshd is stopped and awaited in finally, so it does not outlive a failed assertion.
            sshd.destroy();
            sshd.waitFor();
        }
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            // Nothing listens on this port once the socket closes.
            closed = s.getLocalPort();
        }
        // a host that does not answer is tried three times, 5 s apart, then refused
        long start = System.currentTimeMillis();
        PackageDeploymentServiceException refused = assertThrows(PackageDeploymentServiceException.class,
                () -> new PackageDeploymentServiceImpl(null, null).detectOrInjectKey(
                        new DetectOrInjectKeyRequest().setEndpointInfo(endpoint(closed, dir, "user")).setDetectOnly(true)));
        // Three tries with 5 s between them leave two waits, so at least 10 000 ms pass.
        assertTrue(System.currentTimeMillis() - start >= 10_000);
        // String.valueOf turns a null message into the text null, so the check fails as an
        // assertion rather than with a NullPointerException.
        assertTrue(String.valueOf(refused.getMessage()).contains("SSH connection to 127.0.0.1:" + closed + " failed"), refused.getMessage());
    }

    /**
     * Builds an endpoint on loopback that signs in as root with the private key file named key in
     * dir.
     */
    private static EndpointInfo endpoint(int port, Path dir, String key) throws Exception {
        return new EndpointInfo().setHostname("127.0.0.1").setPort(port)
                .setCredentials(new LinuxPkiCredentials(Files.readString(dir.resolve(key)), "root", null));
    }

    /**
     * Makes a 2048-bit RSA key pair in PEM format at dir/name and dir/name.pub without printing
     * anything; a nonzero exit of ssh-keygen fails the test.
     */
    private static void keygen(Path dir, String name) throws Exception {
        Process p = new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f",
                dir.resolve(name).toString()).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
    }
}
