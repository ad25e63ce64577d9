/*
 * Checks twelve account kinds against the shared running program, and the pinned-key handling of
 * an S3-compatible account from inside the test JVM. The first test sends each create over RPC and
 * expects a licence denial. It then expects a list without the test's prefix, and finally an
 * exception answer from the device-code call. The second test starts a local HTTPS server and
 * creates an account pinned to a wrong key, then one pinned to the server's real key, refreshing
 * and removing each. After each round it reads the client trust store from disk to see whether the
 * server's certificate was added.
 */
package com.company.product.hypervisors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.security.KeyStore;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.hypervisors.s3compatible.discovery.core.S3CompatibleDiscoveryService;
import com.company.product.hypervisors.s3compatible.discovery.core.call.CreateDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.utils.certificate.CertificateUtils;

import org.junit.jupiter.api.Test;

import standins.backblaze.BackblazeStandInServer;

/**
 * On the running program without a licence: adding a vCenter, Hyper-V
 * host, Nutanix cluster, Amazon, Azure, Wasabi, Backblaze, S3-compatible, Microsoft 365, Oracle RMAN, NAS or Nimble
 * account stops at the licence check and leaves no account behind; the Microsoft 365 device sign-in, which needs no licence, refuses while no application is set.
 * Behind the licence check (program inside the test JVM), an S3-compatible account whose endpoint's certificate is
 * not trusted puts into the client trust store only the certificate whose key the administrator pinned.
 */
class StorageAndApplicationAccountsTest {

    @Test
    void accountsStopAtTheLicenceCheck() throws Exception {
        RunningProgram program = RunningProgram.shared();
        // Pairs of console action and create body; every name starts with acc-, which the list
        // check below looks for.
        String[][] accounts = {
                {"VmwareDiscovery", "{\"name\":\"acc-vc\",\"type\":\"VC\",\"host\":\"vcenter.lab.local\",\"username\":\"administrator@vsphere.local\",\"password\":\"p\"}"},
                {"HypervDiscovery", "{\"name\":\"acc-hv\",\"type\":\"HOST\",\"host\":\"hv.lab.local\",\"username\":\"administrator\",\"password\":\"p\"}"},
                {"NutanixDiscovery", "{\"name\":\"acc-nx\",\"host\":\"prism.lab.local\",\"port\":9440,\"username\":\"admin\",\"password\":\"p\"}"},
                {"AwsDiscovery", "{\"name\":\"acc-aws\",\"type\":\"ACCESS_KEY\",\"regions\":[\"us-east-1\"],\"accessKey\":\"AK\",\"secretAccessKey\":\"SK\"}"},
                {"AzureDiscovery", "{\"name\":\"acc-azure\",\"storageAccount\":\"sa\",\"tenantId\":\"t\",\"clientId\":\"c\",\"clientSecret\":\"s\"}"},
                {"WasabiDiscovery", "{\"name\":\"acc-wasabi\",\"regions\":[\"us-east-1\"],\"accessKey\":\"AK\",\"secretAccessKey\":\"SK\"}"},
                {"BackblazeDiscovery", "{\"name\":\"acc-b2\",\"region\":\"us-west-004\",\"accessKey\":\"AK\",\"secretAccessKey\":\"SK\"}"},
                {"S3CompatibleDiscovery", "{\"name\":\"acc-s3\",\"endpoint\":\"https://127.0.0.1:1\",\"regions\":[\"r1\"],\"accessKey\":\"AK\",\"secretAccessKey\":\"SK\"}"},
                {"Office365Discovery", "{\"name\":\"acc-m365\",\"tenantId\":\"t\",\"clientId\":\"c\",\"clientSecret\":\"s\"}"},
                {"OracleRmanDiscovery", "{\"name\":\"acc-rman\",\"host\":\"127.0.0.1\",\"sshPort\":22,\"databaseSid\":\"ORCL\",\"osUsername\":\"oracle\",\"osPassword\":\"p\"}"},
                {"NasDiscovery", "{\"name\":\"acc-nas\",\"path\":\"/srv/share\",\"connectionType\":\"NFS\"}"},
                {"HpeNimbleDiscoveryManagement", "{\"name\":\"acc-nimble\",\"host\":\"127.0.0.1\",\"username\":\"u\",\"password\":\"p\"}"}};
        for (String[] account : accounts) {
            String answer = program.rpc(account[0], "create", account[1]);
            assertTrue(answer.contains("\"where\":\"AccessDeniedException\""), account[0] + ": " + answer);
            // A list with no acc- name shows that the denied create stored nothing.
            assertFalse(program.rpc(account[0], "getDiscoveryItems").contains("acc-"), account[0]);
        }
        // The device-code call is not licence-checked; with no application set it answers with an
        // exception type.
        assertTrue(program.rpc("Office365Discovery", "generateDeviceCode").contains("\"type\":\"exception\""));
    }

    @Test
    void s3CompatibleRefreshTrustsOnlyThePinnedCertificate() throws Exception {
        // A local HTTPS server; only its address and the certificate it presents are used.
        BackblazeStandInServer endpoint = new BackblazeStandInServer();
        // Stripping the authorize path leaves the server's base URL, which becomes the account
        // endpoint.
        String url = endpoint.authorizeUrl().replace("/b2api/v2/b2_authorize_account", "");
        // The trust store alias checked below is host:port, here the loopback address and the
        // server's port.
        String alias = "127.0.0.1:" + URI.create(url).getPort();
        // The pin of the certificate the server presents, in the form getPinnedKey produces.
        String pin = CertificateUtils.getPinnedKey(CertificateUtils.getCertificate(url));
        S3CompatibleDiscoveryService service = ProgramInside.bean(S3CompatibleDiscoveryService.class);
        try {
            // A pin that matches no certificate comes first, then the real one. The wrong pin must
            // run first because an alias added by the real pin would still be there in a later
            // round.
            for (String pinned : new String[] {"sha256/another", pin}) {
                // A new access key each round keeps the two accounts distinct; automatic
                // acceptance is off, so only the pin can decide trust.
                S3CompatibleDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateDiscoveryItemRequest().setEndpoint(url)
                        .setAccessKey("AK" + System.nanoTime()).setSecretAccessKey("SK").setPinnedKey(pinned).setIsAcceptNewCertificateAutomatically(false)));
                ProgramInside.system(() -> {
                    // the refresh fails (the program does not trust the endpoint) and reports it on the account
                    service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false));
                    // The account is reloaded by id and removed, so the next round and other tests
                    // start without it.
                    service.remove(ProgramInside.bean(GenericResolver.class).get(S3CompatibleDiscoveryItem.class, di.getId()));
                    return null;
                });
                // Reads the client trust store file as JKS; when no file exists, the stream is
                // null, and loading null gives an empty store, so the alias check is false.
                KeyStore store = KeyStore.getInstance("JKS");
                File file = new File(CertificateUtils.CLIENT_TRUSTSTORE);
                try (FileInputStream in = file.isFile() ? new FileInputStream(file) : null) {
                    store.load(in, CertificateUtils.CLIENT_TRUSTSTORE_PASSWORD.toCharArray());
                }
                // The alias is present exactly when the pinned key is the server's own.
                assertEquals(pinned.equals(pin), store.containsAlias(alias), pinned);
            }
        } finally {
            // Stops the server even when an assertion fails.
            endpoint.stop();
        }
    }
}
