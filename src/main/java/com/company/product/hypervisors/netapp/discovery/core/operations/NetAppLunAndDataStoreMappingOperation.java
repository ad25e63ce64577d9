/*
 * Keeps the LUN-to-datastore mapping table in step with discovered NetApp LUNs and VMware
 * datastores. NetAppUtils.createLunWwn turns a LUN serial number into a key, which is compared
 * with a datastore's lower-cased storage device UUID. The NetApp scan checks one item's LUNs
 * against all datastores, and the VMware scan checks one item's datastores against all LUNs. Both
 * scans create, reassign or delete mapping rows through the generic resolver. Removal helpers
 * clear rows by datastore ids, by LUN ids or for all LUNs of an item.
 */
package com.company.product.hypervisors.netapp.discovery.core.operations;

import static com.company.product.services.util.logging.core.CustomOptions.prefixedBy;

import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppLun;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppLunAndVmwareDatastoreMapping;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppLunService;
import com.company.product.hypervisors.netapp.utils.NetAppUtils;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.operations.DatastoreMappingRemoveOperation;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Операции с таблицей сопоставления данных NA Lun - VMWare Datastore.
 */
@Service
public class NetAppLunAndDataStoreMappingOperation implements DatastoreMappingRemoveOperation {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private DatastoreService datastoreService;

	@Autowired
	private NetAppLunService netAppLunService;

	/**
	 * Implements the VMware-side removal hook by deleting every mapping whose datastore id is in
	 * the list.
	 */
	@Override
	public void removeByDatastoreIds(List<Long> datastoreIds)  {
		gr.removeByAttribute(NetAppLunAndVmwareDatastoreMapping.class, null, NetAppLunAndVmwareDatastoreMapping.COLUMN_DATASTORE_ID, datastoreIds);
	}

	public void removeByLunIds(List<Long> lunIds)  {
		gr.removeByAttribute(NetAppLunAndVmwareDatastoreMapping.class, null, NetAppLunAndVmwareDatastoreMapping.COLUMN_LUN_ID, lunIds);
	}


	/**
	 * Finds the item's LUNs first, so it has to run while those LUN rows can still be found.
	 */
	public void removeMapping(NetAppDiscoveryItem di) throws NetAppDiscoveryServiceException {
		List<NetAppLun> luns = netAppLunService.getByDiscoveryItem(di);
		List<Long> lunIds = luns.stream().map(NetAppLun::getId).collect(Collectors.toList());
		removeByLunIds(lunIds);
	}

	/**
	 * Сопоставление свойств: Datastore - Наружное уникальное имя диска.
	 * @param di Обнаруживаемое устройство NetApp.
	 * @throws NetAppDiscoveryServiceException Ошибка обнаружения устройства NetApp.
	 */
	public void scanLunAndVmwareDatastoreMapping(NetAppDiscoveryItem di) throws NetAppDiscoveryServiceException {
		try {
			List<NetAppLun> luns = netAppLunService.getByDiscoveryItem(di);
			// Every datastore is indexed, not only those of one VMware item, so each LUN is
			// matched against the whole inventory.
			List<Datastore> datastores = datastoreService.getAll();
			Map<String, List<Datastore>> datastoreMap = new HashMap<>();
			alerter.l7info(prefixedBy(di), "netapp.services.discovery.mapping.starting", luns.size(), datastores.size());

			for (Datastore datastore : datastores) {
				String storageDeviceUuid = datastore.getStorageDeviceUuid();
				// A datastore without a device UUID cannot match any LUN and is left out of the
				// index.
				if (storageDeviceUuid == null){
					continue;
				}
				// Lower-cased to match the key built for each LUN; several datastores may share
				// one UUID, hence the list.
				storageDeviceUuid = storageDeviceUuid.toLowerCase();
				if (!datastoreMap.containsKey(storageDeviceUuid)) {
					datastoreMap.put(storageDeviceUuid, new ArrayList<>());
				}
				datastoreMap.get(storageDeviceUuid).add(datastore);
			}

			for (NetAppLun lun : luns) {
				String lunWwn = NetAppUtils.createLunWwn(lun.getSerialNumber());
				List<Datastore> datastoreMappings = datastoreMap.get(lunWwn);
				// No datastore carries this LUN's key, so every mapping that points at the LUN is
				// deleted.
				if (datastoreMappings == null) {
					alerter.l7info(prefixedBy(di), "netapp.services.discovery.mapping.remove.by.lun", lun);
					removeByLun(lun);
					continue;
				}

				List<NetAppLunAndVmwareDatastoreMapping> currentMappings = getByLun(lun);
				// Starts from all datastore ids now mapped to this LUN; each one still matched is
				// struck off, and the rest are deleted. For example, if the LUN is mapped to 5 and
				// 7 and matched to 5 and 9, then 5 is resaved, 9 is added and 7 is removed.
				Map<Long, NetAppLunAndVmwareDatastoreMapping> removeCandidates = new HashMap<>();
				for (NetAppLunAndVmwareDatastoreMapping mapping : currentMappings) {
					removeCandidates.put(mapping.getDatastoreId(), mapping);
				}

				for (Datastore datastore : datastoreMappings) {
					Long datastoreId = datastore.getId();
					removeCandidates.remove(datastoreId);
					// The single mapping for this datastore is reused, so a row that pointed at
					// another LUN is moved to this one rather than duplicated.
					NetAppLunAndVmwareDatastoreMapping mapping = getByDatastoreId(datastore.getId());
					if (mapping == null) {
						mapping = new NetAppLunAndVmwareDatastoreMapping().setDatastoreId(datastore.getId());
					}
					mapping.setLun(lun);
					alerter.l7info(prefixedBy(di), "netapp.services.discovery.mapping.add", mapping);
					gr.save(mapping);
				}

				for (Map.Entry<Long, NetAppLunAndVmwareDatastoreMapping> entry : removeCandidates.entrySet()) {
					remove(entry.getValue());
				}

			}

		} catch (Throwable t) {
			// Any error, including runtime ones, surfaces as a NetApp discovery exception; rows
			// already saved or removed are not undone here.
			throw new NetAppDiscoveryServiceException(t);
		}
	}

	/**
	 * Сопоставление свойств: datastore - LUN
	 * @param di Обнаруживаемое устройство VMWare.
	 * @throws NetAppDiscoveryServiceException Ошибка обнаружения устройства NetApp.
	 */
	public void scanVolumeAndVmwareDatastoreMapping(VmwareDiscoveryItem di) throws NetAppDiscoveryServiceException {
		try {
			Map<String, NetAppLun> lunMap = new HashMap<>();
			// Only this VMware item's datastores are checked, against every known LUN.
			List<Datastore> datastores = datastoreService.getByDi(di);
			List<NetAppLun> luns = netAppLunService.getAll();

			alerter.l7info(prefixedBy(di), "netapp.services.discovery.mapping.starting", luns.size(), datastores.size());

			for (NetAppLun lun : luns) {
				// Keyed by the built key; if two LUNs give the same key, the one listed later
				// wins.
				lunMap.put(NetAppUtils.createLunWwn(lun.getSerialNumber()), lun);
			}

			for (Datastore datastore : datastores) {
				// A datastore without a device UUID gets no LUN and so loses any existing mapping
				// below.
				NetAppLun lun = datastore.getStorageDeviceUuid() != null ? lunMap.get(datastore.getStorageDeviceUuid().toLowerCase()) : null;
				NetAppLunAndVmwareDatastoreMapping mapping = getByDatastoreId(datastore.getId());
				if (lun != null) {
					if (mapping == null) {
						mapping = new NetAppLunAndVmwareDatastoreMapping().setDatastoreId(datastore.getId());
					}
					mapping.setLun(lun);
					alerter.l7info("netapp.services.discovery.mapping.add", mapping);
					gr.save(mapping);
					continue;
				}
				// No LUN matches any more, so the stale mapping for this datastore is dropped.
				if (mapping != null) {
					alerter.l7info("netapp.services.discovery.mapping.remove", mapping);
					remove(mapping);
				}
			}

		} catch (Throwable t) {
			throw new NetAppDiscoveryServiceException(t);
		}
	}

	/**
	 * Удаление сопоставления свойств: Datastore - Наружное уникальное имя диска.
	 */
	public void removeVmwareDatastoreMapping(VmwareDiscoveryItem di) throws NetAppDiscoveryServiceException {
		try {
			// Collects the ids of this item's datastores and deletes their mappings in one call;
			// only DatastoreServiceException is wrapped.
			List<Long> datastoreIds = new ArrayList<>();
			List<Datastore> datastores = datastoreService.getByDi(di);
			for(Datastore datastore : datastores){
				datastoreIds.add(datastore.getId());
			}
			removeByDatastoreIds(datastoreIds);
		} catch (DatastoreServiceException e){
			throw new NetAppDiscoveryServiceException(e);
		}
	}

	/**
	 * Получить диск NetAppLun по данным Datastore
	 * @param datastoreId Идентификатор Datastore
	 * @return Диск NA
	 */
	public NetAppLun getLun(Long datastoreId) {
		// Returns null when the datastore has no mapping.
		NetAppLunAndVmwareDatastoreMapping mapping = getByDatastoreId(datastoreId);
		return mapping == null ? null : mapping.getLun();
	}

	/**
	 * Deletes by primary key through an attribute query rather than by passing the entity.
	 */
	private void remove(NetAppLunAndVmwareDatastoreMapping mapping) {
		gr.removeByAttribute(NetAppLunAndVmwareDatastoreMapping.class, null, NetAppLunAndVmwareDatastoreMapping.COLUMN_ID, mapping.getId());
	}

	private NetAppLunAndVmwareDatastoreMapping getByDatastoreId(Long datastoreId) {
		return gr.getSingleByAttribute(NetAppLunAndVmwareDatastoreMapping.class, null, NetAppLunAndVmwareDatastoreMapping.COLUMN_DATASTORE_ID, datastoreId);
	}

	/**
	 * Selects by the lun relation itself and returns every mapping of one LUN, possibly none.
	 */
	private List<NetAppLunAndVmwareDatastoreMapping> getByLun(NetAppLun lun) {
		return gr.getMultipleByAttribute(NetAppLunAndVmwareDatastoreMapping.class, null, NetAppLunAndVmwareDatastoreMapping.COLUMN_LUN, lun);
	}

	private void removeByLun(NetAppLun lun) {
		gr.removeByAttribute(NetAppLunAndVmwareDatastoreMapping.class, null, NetAppLunAndVmwareDatastoreMapping.COLUMN_LUN, lun);
	}
}
