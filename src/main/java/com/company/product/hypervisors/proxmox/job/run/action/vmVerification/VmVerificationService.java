/*
 * Takes a screenshot of a Proxmox VM and prepares it as a watermarked JPEG for VM verification,
 * and waits for a VM's guest tools. A screenshot is made in four steps. A monitor screendump
 * writes a PPM file into the discovery item's temporary folder on the host. That file is fetched
 * over SSH into the "screenshot-data" storage folder and deleted on the host. The copy is then
 * converted to JPEG and stamped with the VM name and the current time. Both public methods
 * reattach the host entity through the resolver before any field of it is read.
 */
package com.company.product.hypervisors.proxmox.job.run.action.vmVerification;

import ch.ethz.ssh2.Connection;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.hypervisors.proxmox.util.WaitForToolsResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.util.SshUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.image.ImageUtils;
import com.ibm.icu.text.MessageFormat;

import jakarta.annotation.PostConstruct;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Objects;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("ProxmoxVmVerificationService")
public class VmVerificationService
{
	//	region variables
	//--------------------------------------------------------------------------------------------------------------------------
	@Autowired
	private StorageFolderService storageFolderService;
	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;
	@Autowired
	protected GenericResolver gr;
	//--------------------------------------------------------------------------------------------------------------------------
	private static final String INITIAL_SCREENSHOT_EXT = ".ppm";
	private static final String FINAL_SCREENSHOT_EXT   = ".jpg";
	/**
	 * Joins host id, VM id and UUID in the remote dump name. It is also added before the extension
	 * when watermarking, so the output name differs from the input that is then deleted.
	 */
	private static final String UNIQUE_TOKEN           = "_";
	//		endregion

	@PostConstruct
	private void init() throws StorageFolderServiceException
	{
	}

	/**
	 * The host and its discovery item are reattached in this read-only transaction before the
	 * private pipeline reads their credentials, ports and folders. The caller gets the last file
	 * the pipeline produced.
	 */
	@Transactional(readOnly = true)
	public File makeScreenshot(ProxmoxHost proxmoxHost, Long vmId) throws Exception
	{
		proxmoxHost = gr.reattach(proxmoxHost);
		ProxmoxDiscoveryItem di = gr.reattach(proxmoxHost.getDiscoveryItem());
		return makeVmScreenshot(di, proxmoxHost, vmId);
	}

	//		region makeVmScreenshot
	//--------------------------------------------------------------------------------------------------------------------------
	private File makeVmScreenshot(ProxmoxDiscoveryItem di, ProxmoxHost proxmoxHost, Long vmId) throws Exception
	{
		File screenshotFile = null;
		// The Proxmox service is closed by try-with-resources. An exception from the config call,
		// the screendump or the download propagates to the caller. Conversion and watermark
		// failures are only logged, so the returned file may still be the PPM copy or an
		// unwatermarked JPEG.
		try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, proxmoxHost))
		{
			// The config is read first only for the VM name that the watermark step uses.
			GetVirtualMachineConfigResponse response = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(proxmoxHost.getApiHostId(), vmId));
			String fileName = runScreenshotCommand(di, proxmoxHost, vmId, service);
			screenshotFile = downloadScreenshotFile(di, proxmoxHost, fileName);
			screenshotFile = convertImageToJpg(screenshotFile);
			screenshotFile = addWatermarkToImage(response.getVmConfig().getName(), screenshotFile);
		}
		return screenshotFile;
	}

	/**
	 * ICU MessageFormat fills {0} with the temporary folder on the host and {1} with the generated
	 * file name.
	 */
	private static final String VM_SCREENSHOT_COMMAND = "screendump {0}/{1} -f ppm";

	private static @NonNull String runScreenshotCommand(ProxmoxDiscoveryItem di, ProxmoxHost proxmoxHost, Long vmId, ProxmoxService service) throws Exception
	{
		// Example: host id pve1 and VM 101 give "pve1_101_<uuid>.ppm". The random UUID keeps
		// concurrent dumps of the same VM from overwriting each other.
		String fileName = proxmoxHost.getApiHostId() + UNIQUE_TOKEN + vmId + UNIQUE_TOKEN + java.util.UUID.randomUUID() + INITIAL_SCREENSHOT_EXT;
		String vmSsCommand = MessageFormat.format(VM_SCREENSHOT_COMMAND, di.getTemporaryFileLocation(), fileName);
		service.executeMonitorCommand(proxmoxHost.getApiHostId(), vmId.toString(), vmSsCommand);
		// give the monitor time to write the dump file
		Thread.sleep(5_000);
		return fileName;
	}

	/**
	 * Connects to the host name with the discovery item's port and credentials, going through the
	 * proxy transporter when one is configured. The dump is downloaded into a local temp file and
	 * copied into the storage folder. Any failure is wrapped in a RuntimeException, and the SSH
	 * connection is always closed.
	 */
	private File downloadScreenshotFile(ProxmoxDiscoveryItem di, ProxmoxHost proxmoxHost, String fileName)
	{
		File screenshotFile = null;
		Connection connection = null;
		String targetFile = di.getTemporaryFileLocation() + "/" + fileName;
		try
		{
			TransporterHost proxyTransporter = ProxmoxUtils.getProxyTransporter(gr, di);

			SshConnectionInfo connectionInfo = new SshConnectionInfo(proxmoxHost.getHostname(),
			            di.getSshPort(),
			            SshConnectionInfo.TARGET_OS.LINUX,
			            new UsernamePasswordCredentials(di.getUsername(), di.getPassword()),
			            Objects.isNull(proxyTransporter) ? null : proxyTransporter.toTransporterHostProxyInfoDto());

			ConnectRequest connectRequest = new ConnectRequest(connectionInfo);

			RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), null);
			connection = ssh.connectToSsh(connectRequest);

			ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
			// The builder takes the same connection settings, so the later rm runs with the same
			// user or elevation as the session.
			ssh.configureBuilder(connectionInfo, builder);

			byte[] fileContent = null;
			File tempFile = null;
			try
			{
				tempFile = File.createTempFile("RemoteDeploy", ".tmp");
				var downloadRequest = new DownloadRequest().setConnection(connection).setRemotePath(targetFile).setTargetFile(tempFile);
				ssh.downloadFile(downloadRequest);
				// If the download left no file or an empty one, fileContent stays null. The
				// Files.write below then throws, and the outer catch rethrows it wrapped.
				if (tempFile.exists() && tempFile.length() > 0)
					fileContent = FileUtils.readFileToByteArray(tempFile);
			}
			finally
			{
				// The local temp copy is removed whether or not the download worked. A failed
				// remote rm is only logged, so a leftover dump does not fail the screenshot.
				FileUtils.deleteQuietly(tempFile);
				try
				{
					// the dump on the host goes too, as root or through sudo as configured above
					ssh.execCmd(builder.reset().build("rm -f " + SshUtils.quote(targetFile)));
				}
				catch (Throwable t)
				{
					alerter.error(t);
				}
			}
			File targetDir = storageFolderService.getFolder("screenshot-data");
			// The stored copy keeps the .ppm extension because its bytes are still PPM.
			// convertImageToJpg replaces it with a .jpg file.
			screenshotFile = generateScreenshotFileName(targetDir);
			Files.write(screenshotFile.toPath(), fileContent);

			return screenshotFile;
		}
		catch (Exception e)
		{
			// screenshotFile is still null if the failure came before a name was generated, and
			// deleteQuietly ignores null.
			FileUtils.deleteQuietly(screenshotFile);
			throw new RuntimeException(e);
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Throwable t)
				{
					alerter.error(t);
				}
			}
		}
	}

	/**
	 * Decodes the image and writes a JPEG beside it with the same base name, for example abc.ppm
	 * to abc.jpg, then deletes the source. On any error it logs and returns the source unchanged.
	 */
	private File convertImageToJpg(File sourceFile)
	{
		try
		{
			BufferedImage pic = ImageIO.read(sourceFile);
			File targetFile = new File(sourceFile.getParentFile(), FilenameUtils.removeExtension(sourceFile.getName()) + FINAL_SCREENSHOT_EXT);
			ImageUtils.writeJpegImage(pic, targetFile);
			FileUtils.deleteQuietly(sourceFile);
			return targetFile;
		}
		catch (Throwable t)
		{
			alerter.error(t);
		}
		return sourceFile;
	}

	/**
	 * Draws the VM name and the formatted current time onto the image. It writes to the base name
	 * plus "_" plus ".jpg", for example abc.jpg to abc_.jpg. The distinct name matters because the
	 * source is deleted right after the write. On failure it logs a localized warning and returns
	 * the unwatermarked file.
	 */
	private File addWatermarkToImage(String text, File sourceFile)
	{
		try
		{
			BufferedImage pic = ImageIO.read(sourceFile);
			ImageUtils.addWatermark(pic, text, RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat4()));
			File targetFile = new File(sourceFile.getParentFile(), FilenameUtils.removeExtension(sourceFile.getName()) + UNIQUE_TOKEN + FINAL_SCREENSHOT_EXT);
			ImageUtils.writeJpegImage(pic, targetFile);
			FileUtils.deleteQuietly(sourceFile);
			return targetFile;
		}
		catch (Throwable t)
		{
			alerter.l7error("services.jobrunner.job.action.vm.verification.no.watermark", Utils.getDescription(t));
		}
		return sourceFile;
	}
	//		endregion

	private File generateScreenshotFileName(File targetDir)
	{
		// Only the directory is fixed; a random UUID names the file, with the PPM extension.
		return new File(targetDir, java.util.UUID.randomUUID().toString() + INITIAL_SCREENSHOT_EXT);
	}

	/**
	 * rto is in minutes and delay in seconds. For example, rto 5 gives 300000 ms, and a null delay
	 * becomes 0. Outside production mode the Proxmox service is still opened and closed, but the
	 * VM is never polled. The method sleeps 2 s and reports RUNNING.
	 */
	public WaitForToolsResponse waitForTools(ProgressListener pl, ProxmoxHost proxmoxHost, Long vmId, Integer rto, Integer delay) throws Exception
	{
		proxmoxHost = gr.reattach(proxmoxHost);
		try (ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, proxmoxHost))
		{
			long timeoutMillis = rto * 60 * 1000;
			long delayMillis = delay == null ? 0 : delay * 1000;
			if (!VersionService.isProductionMode())
			{
				Utils.sleepPeacefully(2_000);
				return new WaitForToolsResponse(WaitForToolsResponse.RESULT.RUNNING);
			}
			else
				return ProxmoxUtils.waitForTools(pl, proxmoxService, proxmoxHost, vmId, timeoutMillis, delayMillis);
		}
	}

}
