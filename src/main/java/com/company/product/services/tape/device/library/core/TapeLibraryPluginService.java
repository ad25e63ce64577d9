package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hands out the plugin services that drive the tape libraries, through the transporter each
 * library is assigned to, and turns the library's drives and slots into their plugin form. A
 * service is kept per library (and per current/desired values) until it is renewed or the
 * tenant's services are removed.
 */
@Service
public class TapeLibraryPluginService {

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterTape")
	private Alerter alerter;

	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;

	@Autowired
	private PluginService pluginService;

	@Autowired
	@Lazy
	private com.company.product.services.tape.device.library.core.TapeLibraryService tapeLibraryService;

	private volatile TapeService pluginTapeService;

	private final Map<String, TapeLibraryService> services = new ConcurrentHashMap<>();

	/**
	 * The plugin service of the library with its values in use.
	 */
	public TapeLibraryService getPluginTapeLibraryService(Long libraryId) throws Exception {
		return getPluginTapeLibraryService(libraryId, false, false);
	}

	/**
	 * The plugin service of the library.
	 *
	 * @param useDesiredValues use the values the user entered (changer path, uuid, transporter,
	 *                         drives) instead of those in use
	 * @param renew            ask the plugin again instead of reusing the kept service
	 */
	@Transactional(readOnly = true)
	public TapeLibraryService getPluginTapeLibraryService(Long libraryId, boolean useDesiredValues, boolean renew) throws Exception {
		TapeLibrary library = gr.get(TapeLibrary.class, libraryId);
		if (library == null) {
			throw new TapeLibraryServiceException("tape library " + libraryId + " not found");
		}
		String key = libraryId + (useDesiredValues ? ":desired" : ":current");
		TapeLibraryService service = services.get(key);
		if (service != null && !renew) {
			return service;
		}
		TransporterHost transporter = useDesiredValues ? library.getAssignedTransporterDesired() : library.getAssignedTransporter();
		if (transporter == null) {
			throw new TapeLibraryServiceException("tape library " + library.getName() + " has no transporter assigned");
		}
		List<String> drivePaths = useDesiredValues ? tapeLibraryService.getDesiredDrivePaths(library) : null;
		if (drivePaths == null || drivePaths.isEmpty()) {
			drivePaths = tapeLibraryService.getDrivePathsForPluginService(library);
		}
		PluginTapeLibraryIdentifier identifier = useDesiredValues
				? new PluginTapeLibraryIdentifier(library.getUuidDesired(), library.getPathDesired(), drivePaths)
				: new PluginTapeLibraryIdentifier(library.getUuid(), library.getPath(), drivePaths);
		TransporterHostInfo hostInfo = PluginDtoHelperService.toPluginType(gr, transporter);
		alerter.l7info(Options.prefixedBy(library), "services.tape.library.plugin.service.requested", identifier.getPath(), transporter.getName());
		service = getPluginTapeService().getTapeLibraryService(new GetTapeLibraryServiceRequest(identifier, hostInfo));
		services.put(key, service);
		return service;
	}

	/**
	 * The drive of the library as the plugin knows it.
	 */
	public PluginTapeDriveIdentifier getPluginTapeDriveIdentifier(TapeLibraryDrive drive) {
		return new PluginTapeDriveIdentifier(drive.getUuid(), drive.getPath(), drive.getSerialNumber());
	}

	/**
	 * The slot of the library as the plugin knows it, with the cartridge recorded in it.
	 */
	@Transactional(readOnly = true)
	public PluginTapeLibrarySlot getPluginTapeLibrarySlot(TapeLibrarySlot slot) {
		TapeLibrarySlot local = gr.reattach(slot);
		TapeCartridge cartridge = local.getInsertedCartridge();
		PluginTapeCartridgeIdentifier cartridgeIdentifier = cartridge == null ? null
				: new PluginTapeCartridgeIdentifier(cartridge.getUuid(), cartridge.getPreviousUuid(), cartridge.getBarcode());
		TapeConstants.TAPE_SLOT_TYPE type = TapeLibrarySlot.TYPE.MAIL_SLOT == local.getType()
				? TapeConstants.TAPE_SLOT_TYPE.MAIL_SLOT : TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT;
		return new PluginTapeLibrarySlot(local.getIndex(), type, cartridgeIdentifier);
	}

	/**
	 * The request that writes a new identity (a fresh uuid) on the cartridge in the drive.
	 */
	public InitializeCartridgeRequest createTapeInitiatingRequest(TapeLibrary library, TapeLibraryDrive drive, String previousCartridgeUuid) {
		String cartridgeUuid = UUID.randomUUID().toString();
		alerter.l7info(Options.prefixedBy(library, drive), "services.tape.cartridge.initialize.uuid", cartridgeUuid, previousCartridgeUuid);
		return new InitializeCartridgeRequest(getPluginTapeDriveIdentifier(drive), cartridgeUuid, previousCartridgeUuid);
	}

	/**
	 * Forgets the kept services (the tenant is disabled).
	 */
	public void removeTenantServices() {
		services.clear();
	}

	private TapeService getPluginTapeService() throws Exception {
		if (pluginTapeService == null) {
			synchronized (this) {
				if (pluginTapeService == null) {
					UniversalPlugin plugin = pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL,
							new PluginLogServiceImpl(alerter, alerterDump));
					if (plugin == null) {
						throw new TapeLibraryServiceException("the universal plugin is not available");
					}
					pluginTapeService = plugin.getTapeService();
				}
			}
		}
		return pluginTapeService;
	}
}
