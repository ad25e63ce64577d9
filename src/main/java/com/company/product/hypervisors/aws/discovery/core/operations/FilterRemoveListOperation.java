/*
 * Extends the removal-candidate filter so that inventory items still in use are kept.
 * removeAdditionalItems goes through every AwsDeploymentInfo's discovery-item-aware items and the
 * buckets of S3-compatible backup repositories. It hands each vid to removeFromList with a
 * localized reason. removeFromList takes that item out of the planned map, then spares in turn the
 * items it leads to.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Spares items still referenced by deployments and backup repositories from removal.
 */
@Component("AwsFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

	@Override
	protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
		// Keep items referenced by deployment infos
		List<AwsDeploymentInfo> deploymentInfos = gr.getAll(AwsDeploymentInfo.class);

		for (AwsDeploymentInfo deploymentInfo : deploymentInfos) {
			// Once isEmpty reports nothing left planned, this returns from the whole method and
			// skips the backup repositories as well.
			if (isEmpty(plannedForRemoval)) {
				return;
			}

			List<DiscoveryItemAware<AwsDiscoveryItem>> discoveryItemAwareItems = deploymentInfo.getDiscoveryItemAwareItems();

			for (DiscoveryItemAware<AwsDiscoveryItem> discoveryItemAware : discoveryItemAwareItems) {
				String vid = InventoryTypeService.toVid(discoveryItemAware);
				String reason = Lang.get("services.discovery.ict.reason4", discoveryItemAware.getDiscoveryItem().getName());
				removeFromList(vid, plannedForRemoval, reason);
			}
		}

		// Remove BackupRepository buckets from list for removal.
		List<BackupRepository> backupRepositories = gr.getMultipleByAttribute(BackupRepository.class, null, "type", BackupRepository.TYPE.getS3Compatible());

		for (BackupRepository backupRepository : backupRepositories) {
			Bucket bucket = backupRepository.getBucket();
			Bucket bucketDesired = backupRepository.getBucketDesired();

			if (bucket != null) {
				String bucketVid = InventoryTypeService.toVid(bucket);
				String reason = Lang.get("services.discovery.ict.reason5", backupRepository.getName());
				removeFromList(bucketVid, plannedForRemoval, reason);
			}

			// The desired bucket is handled only when there is no current bucket or it differs by
			// id. This keeps one bucket from being processed twice.
			if (bucketDesired != null && (bucket == null || !bucket.getId().equals(bucketDesired.getId()))) {
				String bucketDesiredVid = InventoryTypeService.toVid(bucketDesired);
				String reason = Lang.get("services.discovery.ict.reason5", backupRepository.getName());
				removeFromList(bucketDesiredVid, plannedForRemoval, reason);
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void removeFromList(final String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
		// Walks a work list breadth first, starting at vid. An item is spared, logged and expanded
		// only if it is Hierarchical and its id was still in the set for its type. Because
		// candidates.remove drops that id, each item is expanded at most once, and the walk ends
		// even if relations loop.
		if (vid == null || plannedForRemoval == null) {
			return;
		}

		String currentVid = vid;
		List<String> vidList = new ArrayList<>(1);
		vidList.add(currentVid);

		do {
			currentVid = vidList.get(0);
			vidList.remove(0);

			if (currentVid == null) {
				continue;
			}

			TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
			Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());

			// A type with nothing planned needs no item load.
			if (candidates == null || candidates.isEmpty()) {
				continue;
			}

			Identifiable item = InventoryUtils.get(gr, currentVid);

			if (item == null || !(item instanceof Hierarchical) || !candidates.remove(item.getId())) {
				continue;
			}

			// Spared from removal; also spare its parent and related items
			alerter.l7info(Options.prefixedBy(item), currentVid.equals(vid) ? "aws.services.discovery.ict.sparing1" : "aws.services.discovery.ict.sparing4",
					reason);

			// The log above uses sparing1 for the starting vid and sparing4 for items reached from
			// it. Queuing the parent spares planned ancestors one level per pass.
			Identifiable parent = (Identifiable) ((Hierarchical) item).getParent();

			if (parent != null) {
				vidList.add(InventoryTypeService.toVid(parent));
			}

			// An instance also pulls in its security groups, tags, subnet and availability zone.
			// For example, take groups A and B where only A is planned: A is spared and expanded,
			// while B is skipped when its candidate check fails.
			if (item instanceof Ec2Instance) {
				Ec2Instance ec2Instance = (Ec2Instance) item;
				vidList.addAll(ec2Instance.getSecurityGroups().stream().map(InventoryTypeService::toVid).collect(Collectors.toList()));
				vidList.addAll(ec2Instance.getTags().stream().map(InventoryTypeService::toVid).collect(Collectors.toList()));

				if (ec2Instance.getSubnet() != null) {
					vidList.add(InventoryTypeService.toVid(ec2Instance.getSubnet()));
				}

				if (ec2Instance.getAvailabilityZone() != null) {
					vidList.add(InventoryTypeService.toVid(ec2Instance.getAvailabilityZone()));
				}
			}
		} while (vidList.size() > 0);
	}
}
