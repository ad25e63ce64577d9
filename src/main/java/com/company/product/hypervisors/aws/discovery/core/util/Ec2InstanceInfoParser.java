/*
 * Stand-alone tool that reads an instance comparison CSV from a fixed directory and writes four
 * text files of quoted, comma-terminated lines shaped for pasting into source. getEc2InstanceInfos
 * turns each data row into an Ec2InstanceInfo. main then sorts these by type, fills one
 * StringBuilder per output and hands each to writeToFile. Every output file is overwritten on each
 * run.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Ec2InstanceInfoParser {

    public static void main(String[] args) throws IOException {
        String directory = "e:/";
        String ec2InstancesInfoFilePath = directory + "Amazon EC2 Instance Comparison.csv";
        String instanceTypeInformationFilePath = directory + "INSTANCE_TYPE_INFORMATION.txt";
        String instanceTypeListFilePath = directory + "INSTANCE_TYPES.txt";
        String vpcOnlyFilePath = directory + "VPC_ONLY_INSTANCE_TYPES.txt";
        String nvmeFilePath = directory + "NITRO_BASED_INSTANCE_TYPES.txt";

        List<Ec2InstanceInfo> ec2InstanceInfos = getEc2InstanceInfos(ec2InstancesInfoFilePath);
        // Sorting by type name ignoring case gives all four outputs the same order.
        ec2InstanceInfos.sort((o1, o2) -> o1.instanceType.compareToIgnoreCase(o2.instanceType));

        StringBuilder instanceTypeInformation = new StringBuilder();
        StringBuilder instanceTypeListInformation = new StringBuilder();
        StringBuilder vpcOnlyInformation = new StringBuilder();
        StringBuilder nvmeInformation = new StringBuilder();
        for (Ec2InstanceInfo ec2InstanceInfo : ec2InstanceInfos) {
            // A row becomes, for example, "a1.big", map("cpu", 2, "memory", 3840, "nic", 4), with
            // memory in MiB as computed by the parser.
            instanceTypeInformation.append(String.format("        \"%s\", map(\"cpu\", %d, \"memory\", %d, \"nic\", %d),\n",
                    ec2InstanceInfo.instanceType, ec2InstanceInfo.cpu, ec2InstanceInfo.memory, ec2InstanceInfo.nic));
            instanceTypeListInformation.append(String.format("            \"%s\",\n", ec2InstanceInfo.instanceType));
            if (ec2InstanceInfo.vpcOnly) {
                vpcOnlyInformation.append(String.format("            \"%s\",\n", ec2InstanceInfo.instanceType));
            }
            if (ec2InstanceInfo.nvme) {
                nvmeInformation.append(String.format("            \"%s\",\n", ec2InstanceInfo.instanceType));
            }
        }

        writeToFile(instanceTypeInformationFilePath, instanceTypeInformation);
        writeToFile(instanceTypeListFilePath, instanceTypeListInformation);
        writeToFile(vpcOnlyFilePath, vpcOnlyInformation);
        writeToFile(nvmeFilePath, nvmeInformation);

        System.out.println("DONE!");
    }

    private static List<Ec2InstanceInfo> getEc2InstanceInfos(final String ec2InstancesInfoFilePath) throws IOException {
        List<Ec2InstanceInfo> ec2InstanceInfos = new ArrayList<>();
        String line = null;

        try (FileReader fr = new FileReader(ec2InstancesInfoFilePath);
             BufferedReader br = new BufferedReader(fr)) {
            // skip the header line
            br.readLine();
            // Stops when readLine returns null at end of file, so a file holding only the header
            // yields an empty list.
            while (Objects.nonNull(line = br.readLine())) {
                // Splits on every comma with no quote handling, so fields must contain no commas
                // for the fixed indexes to line up. A row with fewer than nine fields throws
                // ArrayIndexOutOfBoundsException and ends the whole run.
                String[] parts = line.split(",");
                // columns used: 1 API name, 2 memory (GiB), 3 vCPUs, 6 NVMe, 7 NIC count, 8 VPC only
                String instanceApiType = unquote(parts[1]);
                // Takes the number before the first space and multiplies GiB by 1024, truncating.
                // "3.75 GiB" gives 3840, and "0.613 GiB" gives 627.712, stored as 627.
                long memory = Double.valueOf(Double.parseDouble(unquote(parts[2]).split(" ")[0]) * 1024).longValue();
                // "2 vCPUs" gives 2, and a non-numeric first word throws NumberFormatException.
                int cpu = Integer.parseInt(unquote(parts[3]).split(" ")[0]);
                // Case-sensitive substring test, unlike the VPC column, which must equal "Yes" in
                // any case.
                boolean nvme = unquote(parts[6]).contains("Yes");
                String nicStr = unquote(parts[7]);
                // "N/A" is recorded as 16, and any other value must be a plain integer.
                int nic = nicStr.equals("N/A") ? 16 : Integer.parseInt(nicStr);
                boolean vpcOnly = unquote(parts[8]).equalsIgnoreCase("Yes");

                Ec2InstanceInfo ec2InstanceInfo = new Ec2InstanceInfo(instanceApiType, memory, cpu, nvme, nic, vpcOnly);
                ec2InstanceInfos.add(ec2InstanceInfo);
            }
        }

        return ec2InstanceInfos;
    }

    /**
     * Returns "" for a field that is just two quotes. Other values of length two or less come back
     * unchanged. Longer values lose one pair of surrounding quotes only when both ends are quotes,
     * so "\"m5.large\"" becomes m5.large.
     */
    private static String unquote(String input) {
        if ("\"\"".equals(input)) {
            return "";
        }
        if (input.length() <= 2) {
            return input;
        }
        if (input.charAt(0) == '"' && input.charAt(input.length() - 1) == '"') {
            input = input.substring(1, input.length() - 1);
        }

        return input;
    }

    /**
     * Writes UTF-8 text, replacing any existing content, and try-with-resources closes the stream
     * even when the write throws.
     */
    private static void writeToFile(final String instanceTypeInformationFilePath, final StringBuilder instanceTypeInformation) throws IOException {
        try (Writer f = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(instanceTypeInformationFilePath), StandardCharsets.UTF_8))) {
            f.write(instanceTypeInformation.toString());
        }
    }

    /**
     * memory holds MiB, not the GiB read from the CSV.
     */
    private static class Ec2InstanceInfo {
        String instanceType;
        long memory;
        int cpu;
        boolean nvme;
        int nic;
        boolean vpcOnly;

        Ec2InstanceInfo(String instanceType, long memory, int cpu, boolean nvme, int nic, boolean vpcOnly) {
            this.instanceType = instanceType;
            this.memory = memory;
            this.cpu = cpu;
            this.nvme = nvme;
            this.nic = nic;
            this.vpcOnly = vpcOnly;
        }
    }
}
