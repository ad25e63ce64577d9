package com.company.product.services.tape.device.drive.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hands out the plugin services that drive the standalone tape drives, through the transporter each
 * drive is assigned to. A service is kept per drive (and per current/desired values) until the
 * drive's values change or the tenant's services are removed.
 */
@Service
public class TapeDrivePluginService {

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

	private volatile TapeService pluginTapeService;

	private final Map<String, TapeDriveService> services = new ConcurrentHashMap<>();

	/**
	 * The plugin service of the drive with its values in use.
	 */
	public TapeDriveService getPluginTapeDriveService(Long driveId) throws Exception {
		return getPluginTapeDriveService(driveId, false, false);
	}

	/**
	 * The plugin service of the drive.
	 *
	 * @param useDesiredValues use the values the user entered (path, uuid, transporter) instead
	 *                         of those in use
	 * @param renew            ask the plugin again instead of reusing the kept service
	 */
	@Transactional(readOnly = true)
	public TapeDriveService getPluginTapeDriveService(Long driveId, boolean useDesiredValues, boolean renew) throws Exception {
		TapeDrive drive = gr.get(TapeDrive.class, driveId);
		if (drive == null) {
			throw new TapeDriveServiceException("tape drive " + driveId + " not found");
		}
		String key = driveId + (useDesiredValues ? ":desired" : ":current");
		TapeDriveService service = services.get(key);
		if (service != null && !renew) {
			return service;
		}
		TransporterHost transporter = useDesiredValues ? drive.getAssignedTransporterDesired() : drive.getAssignedTransporter();
		if (transporter == null) {
			throw new TapeDriveServiceException("tape drive " + drive.getName() + " has no transporter assigned");
		}
		PluginTapeDriveIdentifier identifier = useDesiredValues
				? new PluginTapeDriveIdentifier(drive.getUuidDesired(), drive.getPathDesired(), null)
				: new PluginTapeDriveIdentifier(drive.getUuid(), drive.getPath(), null);
		TransporterHostInfo hostInfo = PluginDtoHelperService.toPluginType(gr, transporter);
		alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.plugin.service.requested", identifier.getPath(), transporter.getName());
		service = getPluginTapeService().getTapeDriveService(new GetTapeDriveServiceRequest(identifier, hostInfo));
		services.put(key, service);
		return service;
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
						throw new TapeDriveServiceException("the universal plugin is not available");
					}
					pluginTapeService = plugin.getTapeService();
				}
			}
		}
		return pluginTapeService;
	}
}
