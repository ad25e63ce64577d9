package com.company.product.services.core.facade;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Service;

/**
 * Conversions between the service models and the models the plugins (hypervisor integrations)
 * work with: transporters, repositories, recovery types and object types.
 */
@Service
public class PluginDtoHelperService {

	/**
	 * How a plugin reaches a transporter: address (the public one for an active direct connect),
	 * port, keys and the proxy it is reached through, if known. Null for null.
	 */
	@N
	public static TransporterHostInfo toPluginType(@N TransporterHost th) {
		if (th == null) {
			return null;
		}
		RuntimeInfo runtimeInfo = th.getRuntimeInfo();
		TransporterHostInfo info = new TransporterHostInfo(th.getHostBaseOnActiveDirectConnect(), th.getPort())
				.setUuid(runtimeInfo == null ? null : runtimeInfo.getUuid())
				.setName(th.getName())
				.setKey(runtimeInfo == null ? null : runtimeInfo.getKey())
				.setKeyPrevious(runtimeInfo == null ? null : runtimeInfo.getKeyPrevious())
				.setFingerprint(runtimeInfo == null ? null : runtimeInfo.getFingerprint())
				.setActiveDirectConnect(th.isActiveDirectConnect())
				.setInternalPort(th.getInternalPort());
		if (th.getLoggingLevel() != null) {
			info.setLoggingLevel(enumByName(TransporterConstants.LOGGING_LEVEL.class, th.getLoggingLevel().name()));
		}
		return info;
	}

	/**
	 * Like toPluginType(th), reading the transporter (and the proxy transporter it was deployed
	 * behind) in the current session.
	 */
	@N
	public static TransporterHostInfo toPluginType(GenericResolver gr, @N TransporterHost th) {
		if (th == null) {
			return null;
		}
		return inRead(gr, new ExecuteAndReturnClosure() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> T execute() throws Exception {
				TransporterHost local = gr.reattach(th);
				TransporterHostInfo info = toPluginType(local);
				TransporterHost proxy = local.getProxyTransporterFromDeploymentInfo(gr);
				if (proxy != null && info != null) {
					info.setTransporterHostProxyInfo(proxy.toTransporterHostProxyInfo());
				}
				return (T) info;
			}
		});
	}

	/**
	 * A transporter reached with a credential of its own (an agent in a machine): the
	 * credential's password is the key shared with it.
	 */
	@N
	public static TransporterHostInfo toPluginType(@N TransporterHost th, @N Credential credential) {
		TransporterHostInfo info = toPluginType(th);
		if (info != null && credential != null && credential.getPassword() != null) {
			info.setPresharedKey(credential.getPassword().getBytes(StandardCharsets.UTF_8));
		}
		return info;
	}

	/**
	 * A repository as a plugin uses it; useDesiredValues takes the values being edited (path and
	 * transporter) instead of the applied ones.
	 */
	@N
	public static PluginBackupRepository toPluginType(GenericResolver gr, @N BackupRepository br, boolean useDesiredValues) {
		if (br == null) {
			return null;
		}
		return inRead(gr, new ExecuteAndReturnClosure() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> T execute() throws Exception {
				BackupRepository local = br.getId() == null ? br : gr.reattach(br);
				String path = useDesiredValues && local.getPathDesired() != null ? local.getPathDesired() : local.getPath();
				TransporterHost transporter = useDesiredValues && local.getTransporterHostDesired() != null ? local.getTransporterHostDesired() : local.getTransporterHost();
				PluginBackupRepository repository = new PluginBackupRepository()
						.setId(local.getId())
						.setUuid(local.getUuid())
						.setName(local.getName())
						.setType(local.getType() == null ? null : local.getType().name())
						.setPath(path)
						.setDataStorageType(local.getDataStorageType() == null ? null : enumByName(RepositoryConstants.DATA_STORAGE_TYPE.class, local.getDataStorageType().name()))
						.setCompression(local.getCompression() == null ? null : toPluginCompression(local.getCompression().name()))
						.setDeduplication(local.getDeduplication())
						.setEncrypted(Boolean.TRUE.equals(local.getEncryption()))
						.setEncryptionPassword(local.getEncryptionPassword())
						.setTransporterHostInfo(transporter == null ? null : toPluginType(gr, transporter))
						.setDetached(!local.isOnline());
				return (T) repository;
			}
		});
	}

	/**
	 * Runs the closure in a read transaction (joining the caller's); failures come back
	 * unchecked.
	 */
	private static <T> T inRead(GenericResolver gr, ExecuteAndReturnClosure closure) {
		try {
			return gr.readAndReturn(closure);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static RepositoryConstants.COMPRESSION toPluginCompression(String name) {
		return "DISABLED".equals(name) ? RepositoryConstants.COMPRESSION.NONE : enumByName(RepositoryConstants.COMPRESSION.class, name);
	}

	@N
	public static JobConstants.RECOVERY_TYPE toPluginType(@N JobOptions.RECOVERY_TYPE recoveryType) {
		return recoveryType == null ? null : enumByName(JobConstants.RECOVERY_TYPE.class, recoveryType.name());
	}

	/**
	 * The inventory type of an object type a plugin reports (a hypervisor type of the given kind,
	 * or a type of the product's own, such as an uncommitted recovery point). Null for null.
	 */
	@N
	public static HasTypeId fromPluginType(@N CommonConstants.HvType hvType, @N PluginConstants.PluginType pluginType) {
		if (pluginType == null) {
			return null;
		}
		TypeInfo info = InventoryTypeService.getTypeInfoFromTypeName(pluginType.name());
		if (info != null && info.getType() != null && (hvType == null || info.getHvType() == null || hvType.equals(info.getHvType()) || !info.isHvSpecific())) {
			return info.getType();
		}
		String name = pluginType.name();
		return new HasTypeId() {
			@Override
			public Long getTypeUuid() {
				return (long) name.hashCode();
			}

			@Override
			public String getTypeName() {
				return name;
			}

			@Override
			public String getValue() {
				return name;
			}

			@Override
			public String toString() {
				return name;
			}
		};
	}

	@N
	private static <E extends Enum<E>> E enumByName(Class<E> enumClass, String name) {
		try {
			return Enum.valueOf(enumClass, name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
