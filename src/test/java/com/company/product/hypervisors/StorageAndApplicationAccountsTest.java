package com.company.product.hypervisors;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

/**
 * On the running program without a licence: adding a vCenter, Hyper-V
 * host, Nutanix cluster, Amazon, Azure, Wasabi, Backblaze, S3-compatible, Microsoft 365, Oracle RMAN, NAS or Nimble
 * account stops at the licence check and leaves no account behind; the Microsoft 365 device sign-in, which needs no licence, refuses while no application is set.
 */
class StorageAndApplicationAccountsTest {

    @Test
    void accountsStopAtTheLicenceCheck() throws Exception {
        RunningProgram program = RunningProgram.shared();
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
            assertFalse(program.rpc(account[0], "getDiscoveryItems").contains("acc-"), account[0]);
        }
        assertTrue(program.rpc("Office365Discovery", "generateDeviceCode").contains("\"type\":\"exception\""));
    }
}
