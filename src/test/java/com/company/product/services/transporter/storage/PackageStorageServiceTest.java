/*
 * Runs PackageStorageService against the update-check URL taken from settings. The first test
 * serves its own JDK HttpServer on a free loopback port. There /update-check returns the download
 * link and SHA-256 hash for this product version, and /files/transporter.sh returns the content
 * plus optional trailing bytes while counting GET requests. Changing the content and then
 * appending bytes walks through the cases in order: kept, fetched again, refused, recovered, and
 * finally served from storage once the server has stopped. The second test starts
 * CallHomeStandInServer, deletes the packages it should supply, and fetches them through their own
 * services. Both tests set the URL setting back to null at the end.
 */
package com.company.product.services.transporter.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.operation.CreatePhysicalAgentInstallerFileOperation;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_ARCHITECTURE;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_FORM;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_TYPE;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.util.version.VersionService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * The Linux transporter package of the storage fetched from the download link the update server (a local
 * stand-in) gives for this version: it is downloaded once, kept while its checksum still matches the link's, fetched
 * again for a new checksum, refused when it does not match its checksum, and the stored one is used when the server
 * does not answer.
 */
class PackageStorageServiceTest {

    @Test
    void packageIsDownloadedFromTheUpdateServersLink() throws Exception {
        PackageStorageService storage = ProgramInside.bean(PackageStorageService.class);
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        // The content and the extra bytes are kept in atomic references so that the handlers,
        // which run on the server's threads, see the changes the test makes.
        AtomicReference<String> content = new AtomicReference<>("#!/bin/sh\necho transporter 1\n");
        AtomicInteger downloads = new AtomicInteger();
        AtomicReference<String> garbage = new AtomicReference<>("");
        // Port 0 lets the system choose a free port, which is read back to build both URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = server.getAddress().getPort();
        server.createContext("/update-check", exchange -> {
            // The map is keyed by the short product version. The hash covers only the content, so
            // any extra bytes make the download fail the check.
            String json = "{\"productVersionLinuxTransporterDownloadLinkMap\":{\"" + VersionService.getProductVersion().getShortVersion()
                    + "\":{\"link\":\"http://127.0.0.1:" + port + "/files/transporter.sh\",\"hash\":\"" + sha256(content.get()) + "\"}}}";
            send(exchange, json);
        });
        server.createContext("/files/transporter.sh", exchange -> {
            // Only GET requests are counted, because send answers HEAD without a body; a HEAD
            // request is not a download.
            if ("GET".equals(exchange.getRequestMethod())) {
                downloads.incrementAndGet();
            }
            send(exchange, content.get() + garbage.get());
        });
        server.start();
        GetPackageRequest request = new GetPackageRequest().setPackageType(PACKAGE_TYPE.TRANSPORTER).setPackageOs(PACKAGE_OS.LINUX)
                .setPackageArchitecture(PACKAGE_ARCHITECTURE.x86_64).setPackageForm(PACKAGE_FORM.INSTALLER).setDownload(true);
        try {
            ProgramInside.system(() -> {
                settings.setValue("system.update.check.url", "http://127.0.0.1:" + port + "/update-check");
                return null;
            });
            // The first getPackage downloads the file once. A second call while the hash is
            // unchanged keeps the count at 1.
            assertEquals(content.get(), Files.readString(ProgramInside.system(() -> storage.getPackage(request)).getPackageFile().toPath()));
            assertEquals(1, downloads.get());
            ProgramInside.system(() -> storage.getPackage(request));
            assertEquals(1, downloads.get(), "a package whose checksum matches is not fetched again");

            // New content changes the advertised hash, so the stored file no longer matches and is
            // fetched again, raising the count to 2.
            content.set("#!/bin/sh\necho transporter 2\n");
            assertEquals(content.get(), Files.readString(ProgramInside.system(() -> storage.getPackage(request)).getPackageFile().toPath()));
            assertEquals(2, downloads.get());

            // The body becomes content 3 plus "garbage" while the hash covers content 3 alone, so
            // getPackage throws. Clearing the extra bytes lets the same request return content 3.
            garbage.set("garbage");
            content.set("#!/bin/sh\necho transporter 3\n");
            assertThrows(PackageStorageException.class, () -> ProgramInside.system(() -> storage.getPackage(request)),
                    "a package that does not match its checksum is not used");
            garbage.set("");
            assertEquals(content.get(), Files.readString(ProgramInside.system(() -> storage.getPackage(request)).getPackageFile().toPath()));
        } finally {
            // The server stops in the finally block. The following getPackage, with nothing
            // answering, still returns the stored content 3.
            server.stop(0);
        }
        assertEquals(content.get(), Files.readString(ProgramInside.system(() -> storage.getPackage(request)).getPackageFile().toPath()),
                "the stored package is used when the server does not answer");
        ProgramInside.system(() -> {
            settings.setValue("system.update.check.url", null);
            return null;
        });
    }

    /**
     * The packages no registry serves come from the call-home stand-in's placeholders when the
     * storage lacks them: the physical agent installers (the Windows one built into an installer) and the real-time
     * replication I/O filter bundles, the transporter's OVA and disk packages (as the console downloads them).
     */
    @Test
    void missingPackagesAreFetchedFromTheCallHomeServer() throws Exception {
        PackageStorageService storage = ProgramInside.bean(PackageStorageService.class);
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        int port;
        // Binding port 0 and closing the socket leaves a free port number for
        // CallHomeStandInServer to bind.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server is started with the port and a new temporary folder.
        standins.callhome.CallHomeStandInServer.main(new String[] {String.valueOf(port), Files.createTempDirectory("callhome").toString()});
        // Deleting these files from storage forces each package below to be fetched.
        for (String name : new String[] {"transporter-physical-linux-x86-64.sh", "transporter-physical-windows-x86-64.7z",
                "real-time-replication-io-filter-vaio7-linux-x86-64.zip", "real-time-replication-io-filter-vaio8-linux-x86-64.zip",
                "transporter-ova-linux-x86-64.ova", "transporter-disk-linux-x86-64.qcow2"}) {
            Files.deleteIfExists(new java.io.File(storage.getStorageFolder(), name).toPath());
        }
        ProgramInside.system(() -> {
            settings.setValue("system.update.check.url", "http://127.0.0.1:" + port + "/update-check");
            return null;
        });
        try {
            CreatePhysicalAgentInstallerFileOperation installers = ProgramInside.bean(CreatePhysicalAgentInstallerFileOperation.class);
            // run(false) yields the Linux installer under its package name, and run(true) must
            // produce a Windows installer file.
            assertEquals("transporter-physical-linux-x86-64.sh", ProgramInside.system(() -> installers.run(false)).getName());
            assertTrue(ProgramInside.system(() -> installers.run(true)).isFile(), "the Windows installer is built");
            RealtimeReplicationJobService realtime = ProgramInside.bean(RealtimeReplicationJobService.class);
            assertEquals(22, ProgramInside.system(realtime::getIoFilterBundleVaio7).length());
            assertEquals(22, ProgramInside.system(realtime::getIoFilterBundleVaio8).length());
            // OVA and disk packages are requested for LINUX with the matching form and no
            // architecture, unlike the request in the first test.
            for (PACKAGE_TYPE type : new PACKAGE_TYPE[] {PACKAGE_TYPE.TRANSPORTER_OVA, PACKAGE_TYPE.TRANSPORTER_DISK}) {
                GetPackageRequest request = new GetPackageRequest().setPackageType(type).setPackageOs(PACKAGE_OS.LINUX)
                        .setPackageForm(type == PACKAGE_TYPE.TRANSPORTER_OVA ? PACKAGE_FORM.OVA : PACKAGE_FORM.DISK).setDownload(true);
                assertTrue(ProgramInside.system(() -> storage.getPackage(request)).getPackageFile().isFile(), type.name());
            }
        } finally {
            // The setting is cleared in the finally block, so a failed fetch does not leave the
            // URL set.
            ProgramInside.system(() -> {
                settings.setValue("system.update.check.url", null);
                return null;
            });
        }
    }

    /**
     * A HEAD request gets length -1, which HttpExchange treats as no body. Any other method gets
     * the UTF-8 bytes with their exact length, and the exchange is closed in both cases.
     */
    private static void send(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
        if (!head) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    /**
     * Lowercase hex of the SHA-256 digest of the UTF-8 bytes. Java platforms are required to
     * provide SHA-256, so the catch only wraps the checked exception.
     */
    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
