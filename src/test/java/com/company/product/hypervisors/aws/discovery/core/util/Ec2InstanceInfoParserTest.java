/*
 * Writes a three-row comparison CSV into an "e:" folder under a temporary directory. It then runs
 * Ec2InstanceInfoParser's main in a child JVM with that directory as its working directory, so the
 * generator's relative input path resolves there, and compares the four files it writes next to
 * the CSV.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The EC2 instance-type table generator, run as a developer runs it, from a folder that holds its
 * "e:/" input, turns the comparison CSV into the four snippet files.
 */
class Ec2InstanceInfoParserTest {

    @Test
    void turnsComparisonCsvIntoSortedSnippetFiles(@TempDir Path dir) throws Exception {
        Path e = Files.createDirectory(dir.resolve("e:"));
        Files.writeString(e.resolve("Amazon EC2 Instance Comparison.csv"), String.join("\n",
                "Name,API Name,Memory,vCPUs,Storage,Arch,NVMe,NICs,VPC only",
                "\"T1 Micro\",\"t1.micro\",\"0.613 GiB\",\"1 vCPUs\",\"EBS\",\"x86\",\"No\",\"N/A\",\"No\"",
                "\"M5 Large\",\"M5.large\",\"8 GiB\",\"2 vCPUs\",\"EBS\",\"x86\",\"Yes\",\"3\",\"Yes\"",
                "\"C5 Large\",\"c5.large\",\"4 GiB\",\"2 vCPUs\",\"EBS\",\"x86\",\"Yes\",\"3\",\"No\"") + "\n");

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Same java executable and class path as the test, so the child runs the compiled
        // generator; stderr is merged so any failure output lands in the assertion message.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Ec2InstanceInfoParser.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the child is still running after 60 seconds, exitValue throws
        // IllegalThreadStateException and the test fails.
        p.waitFor(60, TimeUnit.SECONDS);
        assertEquals(0, p.exitValue(), out);

        // Rows are sorted without regard to case (c5, M5, t1); memory is in MiB, 0.613 GiB giving
        // 627 because 627.712 is cut down; a NIC count of N/A becomes 16.
        assertEquals("        \"c5.large\", map(\"cpu\", 2, \"memory\", 4096, \"nic\", 3),\n"
                + "        \"M5.large\", map(\"cpu\", 2, \"memory\", 8192, \"nic\", 3),\n"
                + "        \"t1.micro\", map(\"cpu\", 1, \"memory\", 627, \"nic\", 16),\n",
                Files.readString(e.resolve("INSTANCE_TYPE_INFORMATION.txt")));
        assertEquals("            \"c5.large\",\n            \"M5.large\",\n            \"t1.micro\",\n",
                Files.readString(e.resolve("INSTANCE_TYPES.txt")));
        // Only the row whose VPC only column is Yes; the last file holds the rows whose NVMe
        // column is Yes.
        assertEquals("            \"M5.large\",\n", Files.readString(e.resolve("VPC_ONLY_INSTANCE_TYPES.txt")));
        assertEquals("            \"c5.large\",\n            \"M5.large\",\n",
                Files.readString(e.resolve("NITRO_BASED_INSTANCE_TYPES.txt")));
    }
}
