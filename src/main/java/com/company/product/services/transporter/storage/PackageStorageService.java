/*
 * Resolves a package request to a file in the package storage folder. Where an integration serves
 * that type and OS, the file is downloaded first; it is then checked and its dependency files are
 * gathered. getPackage fills a missing architecture and form, takes the file name and dependencies
 * from describe and the downloader from getDownloadIntegration. getPackagesInformation walks every
 * combination the request leaves open and lists the files that exist. The folder is a relative
 * path, so it resolves against the process's working directory.
 */
package com.company.product.services.transporter.storage;

import com.company.product.hypervisors.physical.bmr.core.integration.BmrDownloadTransporterPackageIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_ARCHITECTURE;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_FORM;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_TYPE;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.storage.call.GetPackageVersionRequest;
import com.company.product.services.transporter.storage.call.PackagesInformationResponse;
import com.company.product.services.transporter.storage.model.DependencyInfo;
import com.company.product.services.transporter.storage.model.PackageInfo;
import com.company.product.services.transporter.storage.operation.DownloadActiveDirectConnectPackageIntegration;
import com.company.product.services.transporter.storage.operation.DownloadAgentPackageIntegration;
import com.company.product.services.transporter.storage.operation.DownloadIoFilterBundlePackageIntegration;
import com.company.product.services.transporter.storage.operation.DownloadTransporterDiskPackageIntegration;
import com.company.product.services.transporter.storage.operation.DownloadTransporterOvaPackageIntegration;
import com.company.product.services.transporter.storage.operation.DownloadTransporterJavaPackageIntegration;
import com.company.product.services.transporter.storage.operation.DownloadTransporterLinuxPackageIntegration;
import com.company.product.services.transporter.storage.operation.DownloadTransporterPackageIntegration;
import com.company.product.services.transporter.storage.operation.DownloadTransporterWindowsPackageIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The packages the server installs on remote hosts (transporters, agents, direct connect installers, IO filter and
 * journal service bundles, the recovery ISO). A package is a file in the package storage folder named after what it
 * is ({@code <type>-<os>-<architecture><extension>}, lower case). A request that asks for a download fetches the
 * current package from the update site first, when an integration serves that kind of package.
 */
@Service
public class PackageStorageService {

    /**
     * Exit codes of a Visual C++ runtime installer that count as success (installed, reboot needed, newer present).
     */
    private static final int[] VC_REDIST_SUCCESS = {0, 1638, 3010};

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * There is one downloader per package kind, and getDownloadIntegration chooses among them.
     * Some are shared: the agent downloader also serves the transporter of a physical machine.
     */
    @Autowired
    private DownloadTransporterLinuxPackageIntegration downloadTransporterLinuxPackageIntegration;

    @Autowired
    private DownloadTransporterWindowsPackageIntegration downloadTransporterWindowsPackageIntegration;

    @Autowired
    private DownloadTransporterJavaPackageIntegration downloadTransporterJavaPackageIntegration;

    @Autowired
    private DownloadAgentPackageIntegration downloadAgentPackageIntegration;

    @Autowired
    private DownloadActiveDirectConnectPackageIntegration downloadActiveDirectConnectPackageIntegration;

    @Autowired
    private BmrDownloadTransporterPackageIntegration bmrDownloadTransporterPackageIntegration;

    @Autowired
    private DownloadTransporterOvaPackageIntegration downloadTransporterOvaPackageIntegration;

    @Autowired
    private DownloadTransporterDiskPackageIntegration downloadTransporterDiskPackageIntegration;

    @Autowired
    private DownloadIoFilterBundlePackageIntegration downloadIoFilterBundlePackageIntegration;

    /**
     * The package file with its dependencies. Fails when the file is not in the storage (and could not be
     * downloaded).
     */
    public GetPackageResponse getPackage(GetPackageRequest request) throws PackageStorageException {
        // A package cannot be named without a type and an OS, so the request is rejected up front.
        // The message carries the request's string form, which is "null" for a null request.
        if (request == null || request.getPackageType() == null || request.getPackageOs() == null) {
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.invalid.request", String.valueOf(request)));
        }
        // A missing architecture and form default to x86_64 and INSTALLER. For example,
        // TRANSPORTER on WINDOWS with nothing else names transporter-windows-x86-64.exe, with the
        // two Visual C++ runtimes as dependencies.
        PackageInfo info = describe(request.getPackageType(), request.getPackageOs(),
                request.getPackageArchitecture() == null ? PACKAGE_ARCHITECTURE.x86_64 : request.getPackageArchitecture(),
                request.getPackageForm() == null ? PACKAGE_FORM.INSTALLER : request.getPackageForm());
        File folder = getStorageFolder();
        File packageFile = new File(folder, info.getFileName());
        // This is null for a type the switch does not list, such as the journal service; such a
        // package must already lie in the folder.
        DownloadTransporterPackageIntegration integration = getDownloadIntegration(request.getPackageType(), request.getPackageOs());

        // a package not in the storage yet is fetched as a download would fetch it
        if (integration != null && (request.isDownload() || !packageFile.isFile())) {
            // False selects package mode; the dependency loop below passes true for the same
            // integration.
            integration.run(packageFile, request.getPackageOs(), false, request.getProgressListener());
        }
        // The file is checked again after the download attempt, so a file still missing ends here.
        // That covers a type without an integration as well as a download that left no file.
        if (!packageFile.isFile()) {
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.package.not.found", packageFile.getName()));
        }
        // Validation runs only when an integration exists, so a journal service package is
        // returned unchecked.
        if (integration != null) {
            integration.validatePackage(packageFile);
        }

        List<GetPackageResponse.Dependency> dependencies = new ArrayList<>();
        // Each dependency is looked for in the same folder as the package.
        for (DependencyInfo dependency : info.getDependencies()) {
            File dependencyFile = new File(folder, dependency.getFileName());
            // Only a missing dependency whose name the integration accepts is fetched. An existing
            // dependency file is not fetched again, even when the request asks for a download.
            if (!dependencyFile.isFile() && integration != null && integration.isDependencyDownloadSupported(dependency.getFileName())) {
                try {
                    integration.run(dependencyFile, request.getPackageOs(), true, request.getProgressListener());
                } catch (PackageStorageException e) {
                    // A failed download of a required dependency aborts the whole request. For an
                    // optional one the error is only logged, and the file check below decides.
                    if (!dependency.isOptional()) {
                        throw e;
                    }
                    alerter.error(e);
                }
            }
            if (dependencyFile.isFile()) {
                dependencies.add(new GetPackageResponse.Dependency(dependencyFile, dependency.getSuccessOn(), dependency.isOptional()));
            } else if (!dependency.isOptional()) {
                throw new PackageStorageException(Lang.toKey("services.transporter.storage.package.not.found", dependency.getFileName()));
            } else {
                // A missing optional dependency only warns. The response then lists fewer files
                // than describe declared, for example only vc_redist.x64.exe.
                alerter.l7warn("services.transporter.storage.dependency.missing", dependency.getFileName(), packageFile.getName());
            }
        }
        // The dependencies keep the order describe gave them, with missing optional ones left out.
        return new GetPackageResponse(packageFile, dependencies);
    }

    /**
     * The packages of the storage that can be downloaded, of the kinds the request selects (a selector left null
     * selects all): by file name, the server version they were fetched for and their size; and the file name of each
     * package id ({@code TYPE/OS/ARCHITECTURE/FORM}).
     */
    public PackagesInformationResponse getPackagesInformation(GetPackageVersionRequest request) {
        // The request must not be null, since each of its selectors is read below.
        File folder = getStorageFolder();
        Map<String, PackagesInformationResponse.FileInfo> nameToInfo = new LinkedHashMap<>();
        Map<String, String> idToName = new LinkedHashMap<>();
        // Every listed file gets the running server's short version, not one read from the file
        // itself.
        String version = VersionService.getProductVersion().getShortVersion();
        // A null selector expands to all enum values. A request with no selectors therefore checks
        // 10 types × 4 OSes × 2 architectures × 6 forms = 480 candidate names.
        for (PACKAGE_TYPE type : request.getPackageType() == null ? PACKAGE_TYPE.values() : new PACKAGE_TYPE[]{request.getPackageType()}) {
            for (PACKAGE_OS os : request.getPackageOs() == null ? PACKAGE_OS.values() : new PACKAGE_OS[]{request.getPackageOs()}) {
                for (PACKAGE_ARCHITECTURE architecture : request.getPackageArchitecture() == null ? PACKAGE_ARCHITECTURE.values()
                        : new PACKAGE_ARCHITECTURE[]{request.getPackageArchitecture()}) {
                    for (PACKAGE_FORM form : request.getPackageForm() == null ? PACKAGE_FORM.values() : new PACKAGE_FORM[]{request.getPackageForm()}) {
                        // Combinations that describe maps to the same name collapse. Both
                        // architectures of AGENT/LINUX/INSTALLER point to agent-linux.sh, so
                        // idToName gets two ids but nameToInfo has one entry.
                        File file = new File(folder, describe(type, os, architecture, form).getFileName());
                        if (file.isFile()) {
                            nameToInfo.put(file.getName(), new PackagesInformationResponse.FileInfo(version, file.length()));
                            // The id uses the enum names, for example
                            // TRANSPORTER/WINDOWS/x86_64/INSTALLER.
                            idToName.put(type + "/" + os + "/" + architecture + "/" + form, file.getName());
                        }
                    }
                }
            }
        }
        return new PackagesInformationResponse(folder.getAbsolutePath(), nameToInfo, idToName);
    }

    /**
     * The storage folder, made when it is missing (a new data folder has none until the first download).
     */
    public File getStorageFolder() {
        File folder = new File(PackageStorageConstants.PACKAGE_STORAGE_FOLDER);
        // The result of mkdirs is not checked. If the folder cannot be made, the later isFile
        // checks simply find nothing.
        folder.mkdirs();
        return folder;
    }

    /**
     * The file name and dependencies of a package. The Windows transporter needs the Visual C++ runtimes.
     */
    static PackageInfo describe(PACKAGE_TYPE type, PACKAGE_OS os, PACKAGE_ARCHITECTURE architecture, PACKAGE_FORM form) {
        // This case is checked before the generic pattern, which would give agent-linux-x86-64.sh.
        // The architecture plays no part here.
        if (type == PACKAGE_TYPE.AGENT && os == PACKAGE_OS.LINUX && form == PACKAGE_FORM.INSTALLER) {
            // the name the Linux agent installation runs it by
            return PackageInfo.describe("agent-linux" + form.getExtension(os));
        }
        // Underscores become hyphens after lower-casing. For example, TRANSPORTER on
        // PHYSICAL_WINDOWS, x86_64, as INSTALLER gives transporter-physical-windows-x86-64.exe.
        String fileName = (type.name() + "-" + os.name() + "-" + architecture.name()).toLowerCase(Locale.ROOT).replace('_', '-')
                + form.getExtension(os);
        // This holds for WINDOWS and PHYSICAL_WINDOWS alike, and for every form and architecture;
        // the two runtimes differ only in their final flag.
        if (type == PACKAGE_TYPE.TRANSPORTER && os.isWindows()) {
            return PackageInfo.describe(fileName,
                    DependencyInfo.dependsOn("vc_redist.x64.exe", VC_REDIST_SUCCESS, false),
                    DependencyInfo.dependsOn("vc_redist.x86.exe", VC_REDIST_SUCCESS, true));
        }
        return PackageInfo.describe(fileName);
    }

    /**
     * The downloader is picked by type, and for TRANSPORTER also by OS.
     * REAL_TIME_REPLICATION_JOURNAL_SERVICE falls to the default and gets null, so getPackage
     * neither downloads nor validates it.
     */
    private DownloadTransporterPackageIntegration getDownloadIntegration(PACKAGE_TYPE type, PACKAGE_OS os) {
        switch (type) {
            case TRANSPORTER:
                // The transporter of a physical machine goes to the same integration as AGENT.
                if (os == PACKAGE_OS.PHYSICAL_WINDOWS || os == PACKAGE_OS.PHYSICAL_LINUX) {
                    // the transporter of a physical machine is its agent
                    return downloadAgentPackageIntegration;
                }
                // Only WINDOWS or LINUX reach this point.
                return os.isWindows() ? downloadTransporterWindowsPackageIntegration : downloadTransporterLinuxPackageIntegration;
            case TRANSPORTER_OVA:
                return downloadTransporterOvaPackageIntegration;
            case TRANSPORTER_DISK:
                return downloadTransporterDiskPackageIntegration;
            // Both bundle versions share one integration, which tells them apart by the target
            // file's name.
            case REAL_TIME_REPLICATION_IO_FILTER_VAIO7:
            case REAL_TIME_REPLICATION_IO_FILTER_VAIO8:
                return downloadIoFilterBundlePackageIntegration;
            case TRANSPORTER_JAVA:
                return downloadTransporterJavaPackageIntegration;
            case AGENT:
                return downloadAgentPackageIntegration;
            case ACTIVE_TRANSPORTER:
                return downloadActiveDirectConnectPackageIntegration;
            case BARE_METAL_RECOVERY_IMAGE:
                return bmrDownloadTransporterPackageIntegration;
            default:
                return null;
        }
    }
}
