/*
 * Serves vCloud VDC storage profiles for discovery. It computes a profile's capacity, free space
 * and condition from the vCloud API, lists the stored profiles for one virtual datacenter or for
 * every datacenter of a discovery item, and deletes profiles. Capacity comes from the provider VDC
 * profile that the VDC profile links to.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.StorageProfileServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.ProviderVdcStorageProfile;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StorageProfileService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private VirtualDatacenterService virtualDatacenterService;

	/**
	 * Starts from zero sizes and INACCESSIBLE and overwrites them only with what the API returns,
	 * so a profile not found keeps those values. The setters run after the connection closes, so
	 * if any call throws, the profile is left unchanged and the exception propagates.
	 */
	public void updateCapacityInfosAndStatus(VdcStorageProfile storageProfile, VcloudDiscoveryItem di) throws Exception {
		long capacity = 0, freeSpace = 0;
		Hierarchical.CONDITION condition = Hierarchical.CONDITION.INACCESSIBLE;

		try (VcloudService vCloudService = VcloudUtils.createVcloudService(VcloudUtils.toHostInfo(di))) {
			com.company.product.libs.vcloud.model.VdcStorageProfile vdcProfile = vCloudService.getVdcStorageProfile(storageProfile.getUuid());

			if (vdcProfile != null) {
				// Condition becomes NORMAL only when the profile is enabled, whether or not
				// capacity figures are available.
				if (Boolean.valueOf(vdcProfile.getEnabled())) {
					condition = Hierarchical.CONDITION.NORMAL;
				}

				if (vdcProfile.getProviderVdcStorageProfile() != null) {
					String morID = VcloudUtils.toMorId(vdcProfile.getProviderVdcStorageProfile().getId());
					ProviderVdcStorageProfile pvdcProfile = vCloudService.getProviderVdcStorageProfile(morID);

					// Both figures must be present and non-empty, otherwise capacity and free
					// space stay zero.
					if (pvdcProfile != null && pvdcProfile.getCapacityTotal() != null && !pvdcProfile.getCapacityTotal().isEmpty() && pvdcProfile.getCapacityUsed() != null && !pvdcProfile.getCapacityUsed().isEmpty()) {
						// Figures are multiplied by 1024*1024 and truncated to long. Example:
						// total "2.5" and used "1" give capacity 2621440 and free space 2621440 -
						// 1048576 = 1572864.
						capacity = (long) (Double.parseDouble(pvdcProfile.getCapacityTotal()) * 1024 * 1024);
						long capacityUsed = (long) (Double.parseDouble(pvdcProfile.getCapacityUsed()) * 1024 * 1024);
						freeSpace = capacity - capacityUsed;
					}
				}
			}
		}

		storageProfile.setCapacity(capacity).setFreeSpace(freeSpace).setCondition(condition);
	}

	/**
	 * Concatenates the profiles of each VDC found for the item, in VDC order. A null or empty VDC
	 * list gives an empty list, and any failure, including one from getByVdc, is wrapped again.
	 */
	public List<VdcStorageProfile> getByDiscoveryItem(VcloudDiscoveryItem di) throws StorageProfileServiceException {
		try {
			List<VdcStorageProfile> storageProfiles = new ArrayList<>();
			List<VirtualDatacenter> virtualDatacenters = virtualDatacenterService.getWithDiscoveryItem(di);

			if (virtualDatacenters != null && virtualDatacenters.size() > 0) {

				for (VirtualDatacenter vdc : virtualDatacenters) {
					List<VdcStorageProfile> profiles = getByVdc(vdc);

					if (profiles != null && profiles.size() > 0) {
						storageProfiles.addAll(profiles);
					}
				}
			}

			return storageProfiles;
		}
		catch (Throwable t) {
			throw new StorageProfileServiceException(t);
		}
	}

	public List<VdcStorageProfile> getByVdc(VirtualDatacenter vdc) throws StorageProfileServiceException {
		try {
			// Selects the profiles whose usedInVdc attribute is this VDC, ordered by the
			// NAME_ASC_CI restriction.
			return gr.getMultipleByAttribute(VdcStorageProfile.class, Restriction.NAME_ASC_CI, new Object[]{"usedInVdc", vdc});
		}
		catch (Throwable t) {
			throw new StorageProfileServiceException(t);
		}
	}

	/**
	 * The now flag picks removeAndFlush over remove, and the transaction is not rolled back on any
	 * Throwable, so failures surface only as the wrapped exception.
	 */
	@Transactional(noRollbackFor = Throwable.class)
	public void removeVdcStorageProfile(VdcStorageProfile vdcStorageProfile, boolean now) throws StorageProfileServiceException {
		try {
			if (now) {
				gr.removeAndFlush(new Identifiable[]{vdcStorageProfile});
			}
			else {
				gr.remove(new Identifiable[]{vdcStorageProfile});
			}
		}
		catch (Throwable t) {
			throw new StorageProfileServiceException(t);
		}
	}
}
