/*
 * Builds the transporter installer for a physical machine: for Windows it assembles a new 7z
 * package, and for Linux it returns the stored installer file as is. For Windows, run fetches the
 * stored 7z package and unpacks it into a fresh temp folder. It then copies the dependency files
 * beside it, writes install and uninstall batch and PowerShell scripts, a registry file and an
 * icon, and packs that whole folder into a new 7z archive inside the same folder. All PowerShell
 * scripts start with one header built by createScriptHeader from the package options. The
 * generated files must exist before compress lists the folder, and any failure in run is rethrown
 * wrapped in TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.WindowsTransporterPackageOptions;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.FileUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.sevenZip.SevenZipUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@SuppressWarnings("ResultOfMethodCallIgnored")
@Component
public class CreatePhysicalAgentInstallerFileOperation {

	@Autowired
	private StorageFolderService storageFolderService;

	@Autowired
	private PackageStorageService packageStorageService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * Classpath folder holding the script, registry and icon templates; each *_RESOURCE constant
	 * is a path under it, while the bare names are the file names written into the package.
	 */
	private static final String RESOURCE_BASE_FOLDER = "scripting/transporter/";

	private static final String INSTALL_BAT = "install.bat";
	private static final String INSTALL_SCRIPT = "install.ps1";
	private static final String REGISTRY_FILE = "install.reg";
	private static final String UNINSTALL_BAT = "uninstall.bat";
	private static final String UNINSTALL_SCRIPT = "uninstall.ps1";
	private static final String ICON_FILE = "icon.ico";
	private static final String TRANSPORTER_SERVICE = "bhsvc";
	private static final String TRANSPORTER_SERVICE_BINARY = "bhsvc.exe";
	private static final String TAR_GZIP_SUFFIX = ".7z";

	private static final String INSTALL_BAT_RESOURCE = RESOURCE_BASE_FOLDER + INSTALL_BAT;
	private static final String INSTALL_SCRIPT_RESOURCE = RESOURCE_BASE_FOLDER + INSTALL_SCRIPT;
	private static final String INSTALL_REGISTRY_RESOURCE = RESOURCE_BASE_FOLDER + REGISTRY_FILE;
	private static final String UNINSTALL_BAT_RESOURCE = RESOURCE_BASE_FOLDER + UNINSTALL_BAT;
	private static final String UNINSTALL_SCRIPT_RESOURCE = RESOURCE_BASE_FOLDER + UNINSTALL_SCRIPT;
	private static final String SCRIPT_HEADER = RESOURCE_BASE_FOLDER + "header.ps1";
	private static final String ICON_FILE_RESOURCE = RESOURCE_BASE_FOLDER + ICON_FILE;

	/**
	 * Bounds for toJavaPrefsName: characters below 32 or above 127 are rejected, so 127 itself
	 * passes.
	 */
	private static final int CODE_SPACE = 32;
	private static final int CODE_DELETE = 127;
	/**
	 * Success code text used in the script header when there are no dependencies; unlike codes
	 * taken from a dependency, it is not quoted.
	 */
	private static final String DEFAULT_SUCCESS_CODE = "0";


	private static final String PHYSICAL_INSTALLATION_FILE = "transporter-physical-windows-package";

	/**
	 * For true, returns a newly built Windows 7z package in a new temp subfolder; for false,
	 * returns the stored Linux installer file. Any Throwable, errors included, is wrapped in
	 * TransporterServiceException.
	 */
	public File run(boolean createWindowsInstaller) throws TransporterServiceException {
		try {
			if (createWindowsInstaller) {
				File tempFolder = storageFolderService.getFolder("temp");
				// A random UUID names the working folder, so concurrent runs do not write into the
				// same folder.
				String tmpPath = UUID.randomUUID().toString();
				Files.createDirectories(Paths.get(tempFolder.getPath() + "/" + tmpPath));

				File tmpFolder = new File(tempFolder.getPath() + "/" + tmpPath);

				GetPackageRequest packageRequest = new GetPackageRequest();
				ProductVersion productVersion = VersionService.getProductVersion();
				packageRequest.setPackageOs(PackageStorageConstants.PACKAGE_OS.PHYSICAL_WINDOWS)
								.setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
								.setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z)
								.setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
								.setDownload(false);

				GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);
				// Rebuilds each package dependency with its file, success codes and optional flag;
				// the header and the copy loop below read this list.
				List<Dependency> dependencies = packageResponse.getDependencies()
						.stream()
						.map(it -> new Dependency(it.getFile(), it.getSuccessOn(), it.isOptional()))
						.collect(Collectors.toList());
				boolean skipVcRedist = settingsService.getBooleanValue("system.transporter.agent.injection.skip.vc.redist", false);

				WindowsTransporterPackageOptions options = new WindowsTransporterPackageOptions();
				// Port 9446 and the data range 9448 to 10000 end up in the firewall rule text
				// built by createScriptHeader.
				options.setPackageFile(packageResponse.getPackageFile())
						.setDependencies(dependencies)
						.setPort(9446)
						.setProductName(productVersion.getProductName()).setCompanyFull(productVersion.getCompanyFull());

				options.setDataPortRangeStart(9448)
						.setDataPortRangeEnd(10000)
						.setCompany(productVersion.getCompany())
						.setWebsiteUrl(productVersion.getWebsiteUrl())
						.setSupportEmail(productVersion.getSupportEmail())
						.setProductUuid(productVersion.getProductUuid())
						.setProductInstallTypeUuid("2C90508235F2BB710135F2BCA6EA0001")
						.setVersion(productVersion.getVersion())
						.setSkipVcRedist(skipVcRedist);


				// update is false here and reaches the header as the string "false".
				String scriptHeader = createScriptHeader(options, false);

				// The package is unpacked first, then each dependency file is copied under its own
				// name to the top of the same folder.
				SevenZipUtils.extract(options.getPackageFile(), tmpFolder, null);
				for (Dependency dependency : dependencies) {
					FileUtils.copyFileWithNioAndOldIo(dependency.getFile(), new File(tmpFolder.getPath() + "/" + dependency.getFile().getName()));
				}

				createInstallationScript(scriptHeader, tmpFolder.getPath(), options);
				createUninstallationScript(scriptHeader, tmpFolder.getPath(), options);
				createIconFile(tmpFolder.getPath());

				// listFiles() is evaluated before compress runs, so the archive being created is
				// not one of its inputs. It packs every top-level entry: package contents,
				// dependencies, the five generated script and registry files, and the icon.
				SevenZipUtils.compress(tmpFolder.getPath() + "/" + PHYSICAL_INSTALLATION_FILE + TAR_GZIP_SUFFIX, tmpFolder.listFiles());
				return new File(tmpFolder.getPath() + "/" + PHYSICAL_INSTALLATION_FILE + TAR_GZIP_SUFFIX);
			} else {
				// Linux needs no assembly: the stored x86_64 installer is returned directly.
				GetPackageRequest packageRequest = new GetPackageRequest();
				packageRequest.setPackageOs(PackageStorageConstants.PACKAGE_OS.PHYSICAL_LINUX)
						.setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
						.setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
						.setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
						.setDownload(false);
				GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

				return packageResponse.getPackageFile();
			}
		} catch (Throwable t) {
			throw new TransporterServiceException(t);
		}
	}

	/**
	 * Fills the header template with 23 positional MessageFormat arguments, {0} being the product
	 * name and {22} the skip-VC-redist flag, so the array order must match the template. Booleans
	 * are passed as "true"/"false" strings. MessageFormat treats single quotes in a template as
	 * quoting, so literal apostrophes there must be doubled.
	 */
	private String createScriptHeader(WindowsTransporterPackageOptions packageOptions, final boolean update) throws Exception {
		String headerTemplate = StreamUtils.readResourceAsString(SCRIPT_HEADER);

		String productName = packageOptions.getProductName();
		String productUuid = packageOptions.getProductUuid();
		String support = packageOptions.getSupportEmail();
		String website = packageOptions.getWebsiteUrl();
		String version = packageOptions.getVersion();
		String company = packageOptions.getCompanyFull();
		// With product name X this gives C:\Program Files\X and C:\Program Files\X\transporter.
		// getTransporterFolder builds the same path separately, so the two must change together.
		String installLocation = MessageFormat.format("C:\\Program Files\\{0}", productName);
		String transporterInstallLocation = installLocation + "\\transporter";
		String port = Integer.toString(packageOptions.getPort());
		// The ########## pattern prints numbers without grouping separators: port 9446 and range
		// 9448 to 10000 give "9446","9448-10000", where the default number style could give 9,446.
		String firewallPortRange = MessageFormat.format("\"{0,number,##########}\",\"{1,number,##########}-{2,number,##########}\""
				, packageOptions.getPort()
				, packageOptions.getDataPortRangeStart(), packageOptions.getDataPortRangeEnd());
		String serviceDescription = LangRemoteDeploy.get("service.package.windows.transporter.service.description", productName);
		String transporterServiceDisplayName = MessageFormat.format("{0} Transporter", productName);
		String dependencySuccessCodes = collectDependencySuccessCodes(packageOptions);
		boolean optionalDependency = isOptionalDependency(packageOptions);

		return MessageFormat.format(headerTemplate, new Object[]{
				productName, productUuid, support, website, version, company, installLocation, transporterInstallLocation,
				REGISTRY_FILE, UNINSTALL_SCRIPT, toJavaPrefsName(productUuid),
				toJavaPrefsName("InstallerHive"), port, firewallPortRange,
				TRANSPORTER_SERVICE, transporterServiceDisplayName, TRANSPORTER_SERVICE_BINARY,
				serviceDescription, ICON_FILE, String.valueOf(update), String.valueOf(optionalDependency), dependencySuccessCodes,
				String.valueOf(packageOptions.isSkipVcRedist())});
	}

	private void createInstallationScript(final String scriptHeader, final String path, final WindowsTransporterPackageOptions packageOptions) throws Exception {
		// Writes install.bat with the transporter folder as {0}, install.ps1 as the shared header
		// followed by the install body, and install.reg. getBytes() without a charset encodes with
		// the JVM default charset.
		File batFile = new File(path + "/" + INSTALL_BAT);
		File powershellFile = new File(path + "/" + INSTALL_SCRIPT);
		File registryFile = new File(path + "/" + REGISTRY_FILE);

		try (OutputStream batOutputStream = Files.newOutputStream(batFile.toPath())) {
			String installBatTemplate = StreamUtils.readResourceAsString(INSTALL_BAT_RESOURCE);
			String installBat = MessageFormat.format(installBatTemplate, getTransporterFolder(packageOptions.getProductName()));
			batOutputStream.write(installBat.getBytes());
			batOutputStream.flush();
		}

		try (OutputStream powershellOutputStream = Files.newOutputStream(powershellFile.toPath())) {
			String installScript = StreamUtils.readResourceAsString(INSTALL_SCRIPT_RESOURCE);
			powershellOutputStream.write(scriptHeader.getBytes());
			powershellOutputStream.write(installScript.getBytes());
			powershellOutputStream.flush();
		}

		String productName = packageOptions.getProductName();
		String productUuid = packageOptions.getProductUuid();
		String productVersion = packageOptions.getVersion();

		String registryFileTemplate = StreamUtils.readResourceAsString(INSTALL_REGISTRY_RESOURCE);
		// "InstallerHive" encodes to /Installer/Hive, so the root is that, a backslash, then the
		// encoded product UUID.
		String regFileRoot = toJavaPrefsName("InstallerHive") + "\\" + toJavaPrefsName(productUuid);
		String installLocation = MessageFormat.format("C:\\Program Files\\{0}", productName);

		// Five registry arguments, all encoded by toJavaPrefsName: root, install type UUID,
		// install location, product name and version.
		String registryFileContent = MessageFormat.format(registryFileTemplate
				, regFileRoot, toJavaPrefsName(packageOptions.getProductInstallTypeUuid())
				, toJavaPrefsName(installLocation), toJavaPrefsName(productName)
				, toJavaPrefsName(productVersion));

		try (OutputStream outputStream = Files.newOutputStream(registryFile.toPath())) {
			outputStream.write(registryFileContent.getBytes());
			outputStream.flush();
		}
	}

	private static String toJavaPrefsName(final String javaName) {
		StringBuilder windowsName = new StringBuilder();
		for (int i = 0; i < javaName.length(); i++) {
			char ch = javaName.charAt(i);

			if (ch < CODE_SPACE || ch > CODE_DELETE) {
				throw new FeatureNotSupportedException(
						"unable to convert to Windows name");
			}
			if (ch == '\\') {
				windowsName.append("//");
			} else if (ch == '/') {

				windowsName.append('\\');
			} else if (ch >= 'A' && ch <= 'Z') {

				windowsName.append('/').append(ch);
			} else {
				windowsName.append(ch);
			}
		}
		return windowsName.toString();
	}

	/**
	 * Same pattern as createInstallationScript without a registry file: uninstall.bat gets the
	 * transporter folder as {0}, and uninstall.ps1 is the header plus the uninstall body.
	 */
	private void createUninstallationScript(final String scriptHeader, String path, final WindowsTransporterPackageOptions packageOptions) throws Exception {
		File batFile = new File(path + "/" + UNINSTALL_BAT);
		File powershellFile = new File(path + "/" + UNINSTALL_SCRIPT);

		try (OutputStream batOutputStream = Files.newOutputStream(batFile.toPath())) {
			String uninstallBatTemplate = StreamUtils.readResourceAsString(UNINSTALL_BAT_RESOURCE);
			String uninstallBat = MessageFormat.format(uninstallBatTemplate, getTransporterFolder(packageOptions.getProductName()));
			batOutputStream.write(uninstallBat.getBytes());
			batOutputStream.flush();
		}

		try (OutputStream powershellOutputStream = Files.newOutputStream(powershellFile.toPath())) {
			String uninstallScript = StreamUtils.readResourceAsString(UNINSTALL_SCRIPT_RESOURCE);
			powershellOutputStream.write(scriptHeader.getBytes());
			powershellOutputStream.write(uninstallScript.getBytes());
			powershellOutputStream.flush();
		}
	}

	/**
	 * Copies the bundled icon resource byte for byte into icon.ico, the name passed to the header
	 * as ICON_FILE.
	 */
	private void createIconFile(String path) throws Exception {
		File iconFile = new File(path + "/" + ICON_FILE);

		try (OutputStream iconFileOutputStream = Files.newOutputStream(iconFile.toPath());
				InputStream iconFileInputStream = StreamUtils.getResourceAsStream(ICON_FILE_RESOURCE)) {
			StreamUtils.copyStream(iconFileInputStream, iconFileOutputStream);
			iconFileOutputStream.flush();
		}
	}

	private static String getTransporterFolder(final String productName) {
		String targetFolder = MessageFormat.format("C:\\Program Files\\{0}", productName);
		return targetFolder + "\\transporter";
	}

	/**
	 * Only the first dependency's codes are used, each wrapped in double quotes and joined with
	 * comma and space: codes 0 and 3010 give "0", "3010". A null or empty list yields the bare 0.
	 */
	private String collectDependencySuccessCodes(WindowsTransporterPackageOptions packageOptions) {
		String successCodes = DEFAULT_SUCCESS_CODE;
		List<Dependency> dependencies = packageOptions.getDependencies();
		if (dependencies != null && !dependencies.isEmpty()) {
			int[] successCodeArray = dependencies.get(0).getSuccessOn();
			successCodes = Arrays.stream(successCodeArray).mapToObj(s -> "\"" + s + "\"").collect(Collectors.joining(", "));
		}
		return successCodes;
	}

	/**
	 * True unless some dependency is marked non-optional; an empty list gives true. The list is
	 * not null-checked here, so a null list throws NullPointerException.
	 */
	private boolean isOptionalDependency(WindowsTransporterPackageOptions packageOptions) {
		boolean optionalDependency = true;
		List<Dependency> dependencies = packageOptions.getDependencies();
		for (Dependency dependency : dependencies) {
			if (!dependency.isOptional()) {
				optionalDependency = false;
				break;
			}
		}
		return optionalDependency;
	}


}
