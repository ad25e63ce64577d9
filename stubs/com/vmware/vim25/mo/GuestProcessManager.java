// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.GuestAuthentication;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Processes of the guest of a VM. A started program ends at once with exit code 0 (the guest
 * runs no real code); its command line is kept in the process list. A program started by a guest
 * account the VM holds as having no right to run programs is refused: it ends with exit code 13
 * (EACCES) and "permission denied" as its output, written to the file its arguments redirect to.
 * The file indexing disk listing
 * script (listlabeldisk.bat) leaves its log (listlabeldisk.log, beside it) with a line for each drive
 * of the guest's disks (GuestInfo.disk). The SQL Server log truncation script (truncate.bat) truncates the logs
 * of the databases of the guest's instances, which are those of the emulated machine at the guest's address
 * (emulation/flr/MsSqlScripts), ends with its exit code (2: no SQL Server) and leaves its log (truncate.log) beside it.
 */
public class GuestProcessManager {

    private final ServerConnection serverConnection;
    private final VirtualMachine vm;

    public GuestProcessManager(ServerConnection serverConnection, VirtualMachine vm) {
        this.serverConnection = serverConnection;
        this.vm = vm;
    }

    private VsphereInventory.VmRecord record() {
        return VsphereInventory.vm(serverConnection.getIp(), vm.getMOR().getValue());
    }

    public long startProgramInGuest(GuestAuthentication auth, GuestProgramSpec spec) throws java.rmi.RemoteException {
        long pid = VsphereInventory.host(serverConnection.getIp()).next();
        GuestProcessInfo info = new GuestProcessInfo();
        info.setPid(pid);
        info.setName(spec.getProgramPath());
        info.setCmdLine(spec.getProgramPath() + (spec.getArguments() == null ? "" : " " + spec.getArguments()));
        info.setOwner(auth instanceof com.vmware.vim25.NamePasswordAuthentication npa ? npa.getUsername() : null);
        long now = System.currentTimeMillis();
        info.setStartTime(now);
        info.setEndTime(now);
        info.setExitCode(0);
        if (info.getOwner() != null && record().guestAccountsWithoutRunRight.contains(info.getOwner())) {
            info.setExitCode(13);
            java.util.regex.Matcher redirect = java.util.regex.Pattern.compile("> (\\S+) 2>&1$").matcher(info.getCmdLine());
            if (redirect.find()) {
                record().guestFiles.put(redirect.group(1), (spec.getProgramPath() + ": permission denied\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        record().guestProcesses.put(pid, info);
        if (spec.getProgramPath().endsWith("listlabeldisk.bat")) {
            StringBuilder log = new StringBuilder();
            com.vmware.vim25.GuestDiskInfo[] disks = vm.getGuest().getDisk();
            for (int i = 0; disks != null && i < disks.length; i++) {
                if (disks[i].getDiskPath().matches("[A-Za-z]:\\\\")) {
                    log.append("InterfaceType=SCSI;DriveLetter=").append(disks[i].getDiskPath().charAt(0)).append(";SCSIAddress=0:0:").append(i)
                            .append(":0;DeviceId=\\\\?\\Volume{").append(record().config.getUuid()).append('-').append(i).append("}\\}\r\n");
                }
            }
            String logPath = spec.getProgramPath().substring(0, spec.getProgramPath().length() - "bat".length()) + "log";
            record().guestFiles.put(logPath, log.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        if (spec.getProgramPath().endsWith("truncate.bat") && info.getExitCode() == 0) {
            List<String> log = new ArrayList<>();
            try {
                info.setExitCode(com.company.product.emulation.flr.MsSqlScripts.truncateLogs(com.company.product.emulation.plugin.universal
                        .transporter.TransporterServiceEmulator.getTransporterEmulatorFolder(vm.getGuest().getIpAddress()), log));
            } catch (java.io.IOException e) {
                throw new java.rmi.RemoteException(e.getMessage(), e);
            }
            String logPath = spec.getProgramPath().substring(0, spec.getProgramPath().length() - "bat".length()) + "log";
            record().guestFiles.put(logPath, String.join("\r\n", log).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return pid;
    }

    public void terminateProcessInGuest(GuestAuthentication auth, long pid) throws java.rmi.RemoteException {
        GuestProcessInfo info = record().guestProcesses.get(pid);
        if (info != null && info.getEndTime() == null) {
            info.setEndTime(System.currentTimeMillis());
            info.setExitCode(1);
        }
    }

    public GuestProcessInfo[] listProcessesInGuest(GuestAuthentication auth, long[] pids) throws java.rmi.RemoteException {
        Map<Long, GuestProcessInfo> processes = record().guestProcesses;
        List<GuestProcessInfo> result = new ArrayList<>();
        if (pids == null || pids.length == 0) {
            result.addAll(processes.values());
        } else {
            for (long pid : pids) {
                GuestProcessInfo info = processes.get(pid);
                if (info != null) {
                    result.add(info);
                }
            }
        }
        return result.toArray(new GuestProcessInfo[0]);
    }

    /**
     * @return "NAME=value" for each requested variable the guest has (all when names is empty)
     */
    public String[] readEnvironmentVariableInGuest(GuestAuthentication auth, String[] names) throws java.rmi.RemoteException {
        Map<String, String> env = record().guestEnvironment;
        if (env.isEmpty()) {
            env.put("TEMP", "/tmp");
            env.put("PATH", "/usr/bin:/bin");
        }
        List<String> result = new ArrayList<>();
        if (names == null || names.length == 0) {
            env.forEach((k, v) -> result.add(k + "=" + v));
        } else {
            for (String name : names) {
                if (env.containsKey(name)) {
                    result.add(name + "=" + env.get(name));
                }
            }
        }
        return result.toArray(new String[0]);
    }
}
