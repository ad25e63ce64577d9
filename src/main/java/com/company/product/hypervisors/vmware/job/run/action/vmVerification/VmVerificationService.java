/*
 * Takes console screenshots of VMware virtual machines and waits for their guest tools during VM
 * verification. A screenshot is made in four steps: a screenshot task runs on the server, the file
 * it produced is downloaded over the server's HTTP folder URL into the registered local folder,
 * the remote file is removed from the datastore, and the VM name and current time are stamped onto
 * the image, which is saved again as JPEG. If the task fails, the alerter reports it and the
 * method returns null. If watermarking fails, the original PNG is returned. Download errors are
 * thrown to the caller.
 */
package com.company.product.hypervisors.vmware.job.run.action.vmVerification;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.hypervisors.vmware.util.WaitForToolsResponse;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.image.ImageUtils;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import jakarta.annotation.PostConstruct;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("VmwareVmVerificationService")
public class VmVerificationService {

   /* inject */
   @Autowired
   private StorageFolderService storageFolderService;

   /* inject */
   @Autowired
   @Qualifier("AlerterJobs")
   protected Alerter alerter;


   /**
    * Downloads are saved as PNG and the watermarked copy as JPEG, so a returned file ending in
    * .png means the watermark step failed.
    */
   private static final String INITIAL_SCREENSHOT_EXT = ".png";
   private static final String FINAL_SCREENSHOT_EXT = ".jpg";

   /**
    * Registers the "screenshot-data" folder, which downloadScreenshotFile fetches later under the
    * same name, so both strings must match.
    */
   @PostConstruct
   private void init() throws StorageFolderServiceException {
      storageFolderService.register("screenshot-data", true, false);
   }

   public File makeScreenshot(VirtualMachine vm) throws Exception {
      return makeVmScreenshot(vm);
   }

   private File makeVmScreenshot(VirtualMachine vm) throws Exception {
      File screenshotFile = null;

      Task screenshotTask = vm.CreateScreenshot_Task();
      // waitForTask returns the final task state as a string, which is compared case-insensitively
      // with SUCCESS.
      String result = screenshotTask.waitForTask();
      if (TaskInfoState.SUCCESS.toString().equalsIgnoreCase(result)) {
         // The task result is the datastore location of the screenshot, which is passed on as a
         // String.
         screenshotFile = downloadScreenshotFile(vm, (String) screenshotTask.getTaskInfo().getResult());
         screenshotFile = addWatermarkToImage(vm.getName(), screenshotFile);         
      } else {
         // Any state other than success leaves screenshotFile null, so callers must handle a null
         // result.
         alerter.l7error("vmware.services.jobrunner.job.action.sv.not.success", new Object[] { result });
      }
      return screenshotFile;
   }

   private File downloadScreenshotFile(VirtualMachine vm, String fileUrl) throws IOException, StorageFolderServiceException {
      File screenshotFile = null;
      String datastoreName = null;
      String filePath = null;
      Datacenter datacenter = null;
      // the following is to be removed from datastore after downloading the screenshot file
      try {
         // In bracket form the path starts two characters after the closing bracket. For example,
         // "[ds1] vm/a.png" gives "vm/a.png".
         datastoreName = Datastore.extractName(fileUrl);
         if (datastoreName != null) {
            filePath = fileUrl.substring(fileUrl.indexOf("]") + 2);

         } else {
            // URL form: the datastore UUID is the fourth path segment
            String dsUUID = fileUrl.split("/")[3];
            // A datastore whose URL contains the segment supplies the name and the path. A later
            // match overwrites an earlier one, and if nothing matches both values stay null, which
            // makes the finally block skip the removal.
            for (com.vmware.vim25.mo.Datastore each : vm.getDatastores()) {
               if (each.getInfo().getUrl().contains(dsUUID)) {
                  datastoreName = each.getInfo().getName();
                  // The path keeps its leading slash. For example, a URL ending in "abc/vm/a.png"
                  // with segment "abc" gives "/vm/a.png".
                  filePath = fileUrl.substring(fileUrl.indexOf(dsUUID) + dsUUID.length());
               }
            }
         }

         String hostUrl = vm.getServerConnection().getUrl();
         ManagedEntity me = vm;
         // Walks up the parent chain to the enclosing Datacenter. Its name becomes dcPath, and the
         // object itself is kept for the removal in finally.
         while (me != null && !"Datacenter".equals(me.getMOR().getType())) {
            me = me.getParent();
         }
         String dcName = me.getName();
         datacenter = (Datacenter) me;
         if (hostUrl.endsWith("sdk")) {
            hostUrl = hostUrl.replace("sdk", "");
         }
         StringBuilder fileUrlBuilder = new StringBuilder(hostUrl);
         if (!hostUrl.endsWith("/")) {
            fileUrlBuilder.append("/");
         }
         fileUrlBuilder.append("folder/");
         fileUrlBuilder.append(URLEncoder.encode(filePath, StandardCharsets.UTF_8));
         fileUrlBuilder.append("?dcPath=");
         fileUrlBuilder.append(URLEncoder.encode(dcName, StandardCharsets.UTF_8));
         fileUrlBuilder.append("&dsName=");
         fileUrlBuilder.append(URLEncoder.encode(datastoreName, StandardCharsets.UTF_8));

         String fileUrlString = fileUrlBuilder.toString();

         File targetDir = storageFolderService.getFolder("screenshot-data");
         // A random UUID file name keeps concurrent screenshots from overwriting each other.
         screenshotFile = generateScreenshotFileName(targetDir);

         vm.getServerConnection().download(fileUrlString, screenshotFile);
         return screenshotFile;
      } catch (Throwable t) {
         // Removes any partly written local file (deleteQuietly accepts null) before rethrowing.
         FileUtils.deleteQuietly(screenshotFile);
         throw t;
      } finally {
         // Runs after success and after failure alike. The remote file is removed only when its
         // path, datastore and datacenter were all resolved, and a removal error is only logged so
         // that it cannot hide the download's result or exception.
         if (filePath != null && datastoreName != null && datacenter != null) {
            try {
               VmwareUtils.removeFromDatastore(datacenter, datastoreName, filePath);
            } catch (Throwable t) {
               alerter.error(t);
            }
         }
      }
   }

   /**
    * On success the source PNG is deleted and a JPEG with the same base name in the same folder is
    * returned. On any error an alert is raised and the unchanged source file is returned.
    */
   private File addWatermarkToImage(String text, File sourceFile) {
      try {
         BufferedImage pic = ImageIO.read(sourceFile);
         ImageUtils.addWatermark(pic, text, RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat4()));
         File targetFile = new File(sourceFile.getParentFile(), FilenameUtils.removeExtension(sourceFile.getName()) + FINAL_SCREENSHOT_EXT);

         // write the picture to the file
         ImageUtils.writeJpegImage(pic, targetFile);

         FileUtils.deleteQuietly(sourceFile);
         return targetFile;
      } catch (Throwable t) {
         alerter.l7error("services.jobrunner.job.action.vm.verification.no.watermark", new Object[] { Utils.getDescription(t) });
         return sourceFile;

      }


   }

   private File generateScreenshotFileName(File targetDir) {
      return new File(targetDir, UUID.randomUUID() + INITIAL_SCREENSHOT_EXT);
   }


   /**
    * rto is given in minutes and delay in seconds. For example, rto 10 and delay null give 600000
    * ms and 0 ms. Outside production mode the VM is not contacted: the method sleeps two seconds
    * and reports the tools as running.
    */
   public WaitForToolsResponse waitForTools(ProgressListener progressListener, VirtualMachine vm, Integer rto, Integer delay) throws Exception {
      if (!VersionService.isProductionMode()) {
         Utils.sleepPeacefully(2000L);
         return new WaitForToolsResponse(WaitForToolsResponse.RESULT.RUNNING);
      } else {
         long timeoutMillis = rto * 60 * 1000;
         long delayMillis = delay == null ? 0 : (delay) * 1000;
         return VmwareUtils.waitForTools(progressListener, vm, timeoutMillis, delayMillis);
      }
   }
}
