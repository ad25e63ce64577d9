/*
 * Waits for a Hyper-V VM's guest to become reachable and captures a watermarked JPEG screenshot of
 * it. waitForOsBoot turns its minute and second arguments into milliseconds and hands the waiting
 * to HypervUtils. It then logs the result together with the VM's key-value exchange map; a failure
 * while logging is reported but never replaces the returned response. makeScreenshot picks a
 * thumbnail size from the host version and the VM's video heads, asks the management service for
 * the image, and stores it under a random name in the "screenshot-data" folder. When watermarking
 * succeeds, the file is written again with the stamped image.
 */
package com.company.product.hypervisors.hyperv.job.run.action.vmVerification;

import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.hypervisors.hyperv.util.WaitForIntegrationToolsAvailableResponse;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.image.ImageUtils;
import com.company.product.utils.serialization.SerializationUtils;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_VideoHead;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.services.HypervService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("HypervVmVerificationService")
public class VmVerificationService {

    /**
     * Supplies the "screenshot-data" directory in which every screenshot file is created.
     */
    @Autowired private StorageFolderService storageFolderService;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /**
     * rto is in minutes and delay in seconds; rto is unboxed, so it must not be null, while a null
     * delay means no delay. Example: rto 5 and delay 30 give a 300000 ms timeout and a 30000 ms
     * delay.
     */
    public WaitForIntegrationToolsAvailableResponse waitForOsBoot(ProgressListener progressListener, Msvm_ComputerSystem vm, Integer rto, Integer delay) throws Exception {
        long timeoutMillis = rto * 60 * 1000;
        long delayMillis = (delay != null) ? delay * 1000 : 0;
        WaitForIntegrationToolsAvailableResponse response = HypervUtils.waitForIntegrationToolsAvailable(progressListener, vm, timeoutMillis, delayMillis);
        // The key-value map is read and logged only for diagnostics, so any exception here is
        // logged and the wait response is still returned.
        try {
            Map<String, String> kvpMap = vm.getKvpExchangeComponentsMap();
            alerter.l7info("hyperv.services.jobrunner.job.action.vv.result", response.toString(), new SerializationUtils.PrettyPrintingMap(kvpMap).toString());
        } catch (Exception ex) {
            alerter.l7error("hyperv.services.jobrunner.job.action.vm.kvp.dump.failed", ex.getMessage());
        }

        return response;
    }

    /**
     * The plain image is written first, so a screenshot file exists even if watermarking fails; on
     * success the same image object is written again to the same path, replacing the first file.
     */
    public File makeScreenshot(HypervService hypervService, Msvm_ComputerSystem hypervVm) throws Exception {
        BufferedImage image = createScreenshot(hypervService, hypervVm);

        File targetDir = storageFolderService.getFolder("screenshot-data");
        File targetFile = generateScreenshotFileName(targetDir);
        ImageUtils.writeJpegImage(image, targetFile);

        if (addWatermarkToImage(image, hypervVm.getElementName())) {
            ImageUtils.writeJpegImage(image, targetFile);
        }

        return targetFile;
    }

    /**
     * Create the VM screenshot itself. For this we retrieve the current resolution and apply them to the thumbnail image request.
     */
    private BufferedImage createScreenshot(HypervService hypervService, Msvm_ComputerSystem hypervVm) throws HypervException {
        // Hosts older than Hyper-V 2016 get a fixed thumbnail size.
        HypervJavaConstants.HYPERV_VERSION hostVersion = hypervService.extractVersion();
        // Compares enum ordinals, so this relies on the HYPERV_VERSION constants being declared in
        // release order; any host version declared before V2016 takes the legacy branch.
        boolean legacyVersion = hostVersion.ordinal() < HypervJavaConstants.HYPERV_VERSION.V2016.ordinal();

        // 0x0 marks that no usable resolution has been found yet.
        int width = 0;
        int height = 0;

        if (legacyVersion) {
            // Fixed small thumbnail size for older Hyper-V versions
            width = 192;
            height = 144;
        } else {
            List<Msvm_VideoHead> videoHeads = hypervVm.getVideoHeads();
            // A null or empty head list leaves width at 0, which triggers the 800x600 fallback
            // below.
            if (videoHeads != null && !videoHeads.isEmpty()) {
                /*
                 * Use the first video head with an acceptable resolution.
                 */
                for (Msvm_VideoHead videoHead : videoHeads) {
                    Long currentHorizontalResolution = videoHead.getCurrentHorizontalResolution();

                    /*
                     * Only horizontal resolutions above 0 and below 800 are accepted.
                     */
                    final Long MAX_RESOLUTION = 800L;

                    // Accepted horizontal resolutions are 1 to 799. Example: heads reporting 1024
                    // and then 640 skip the first and use 640 with the second head's vertical
                    // resolution.
                    if (currentHorizontalResolution != null && currentHorizontalResolution > 0 && currentHorizontalResolution < MAX_RESOLUTION) {
                        width = currentHorizontalResolution.intValue();
                        height = videoHead.getCurrentVerticalResolution().intValue();
                        break;
                    }
                }
            }

            // Also reached when every head is out of range; for instance, a single 1024-wide head
            // ends at 800x600.
            if (width == 0) {
                // We did not receive a valid video resolution. Fall back to 800x600.
                width = 800;
                height = 600;
            }
        }

        // Use management service to request a VM thumbnail in the chosen size.
        Msvm_VirtualSystemManagementService virtualSystemManagementService = hypervService.getVirtualSystemManagementService();
        byte[] imageData = virtualSystemManagementService.getVirtualSystemThumbnailImage(hypervVm.getInstanceId(), width, height);

        // The bytes are decoded as RGB565 using the same width and height that were requested, so
        // the returned data has to match those dimensions.
        return ImageUtils.readRgb565Image(imageData, width, height);
    }

    /**
     * Stamps the VM's element name and the current time, formatted with the timestamp locale
     * format, onto the image. Any Throwable is caught and logged, and false is returned, so the
     * caller keeps the unwatermarked file.
     */
    private boolean addWatermarkToImage(BufferedImage image, String text) {
        try {
            ImageUtils.addWatermark(image, text, RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat4()));
            return true;
        } catch (Throwable t) {
            alerter.l7error("services.jobrunner.job.action.vm.verification.no.watermark", Utils.getDescription(t));
        }
        return false;
    }

    private static final String FINAL_SCREENSHOT_EXT = ".jpg";

    private File generateScreenshotFileName(File targetDir) {
        // A random UUID name gives each screenshot its own file rather than overwriting an earlier
        // one in the shared folder.
        return new File(targetDir, UUID.randomUUID() + FINAL_SCREENSHOT_EXT);
    }
}
