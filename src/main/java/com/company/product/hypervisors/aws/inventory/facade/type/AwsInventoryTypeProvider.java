/*
 * Registers the AWS inventory types and answers type lookups for them. A fixed list of TypeInfo
 * entries pairs each AWS type constant with a model class and a display-name key under the AWS
 * hypervisor type. At class load, the list is indexed into three maps keyed by class, type name
 * and type UUID, and the resolve methods are plain reads of those maps. The static initializer
 * then adds an instance of this provider to InventoryTypeService, after the maps are filled, so
 * that instance never sees empty maps.
 */
package com.company.product.hypervisors.aws.inventory.facade.type;

import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class AwsInventoryTypeProvider implements InventoryTypeProvider {

	//@formatter:off
	private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
		    TypeInfo.construct(AwsConstants.TYPE.AWS_DISCOVERY_ITEM, AwsDiscoveryItem.class, "name.aws.di", CommonConstants.HvType.AWS),
		    TypeInfo.construct(AwsConstants.TYPE.AWS_REGION, Region.class, "name.aws.region", CommonConstants.HvType.AWS),
		    TypeInfo.construct(AwsConstants.TYPE.AWS_KEY_PAIR, KeyPair.class, "name.aws.key.pair", CommonConstants.HvType.AWS),
		    TypeInfo.construct(AwsConstants.TYPE.AWS_AVAILABILITY_ZONE, AvailabilityZone.class, "name.aws.availability.zone", CommonConstants.HvType.AWS),
		    TypeInfo.construct(AwsConstants.TYPE.AWS_SECURITY_GROUP, SecurityGroup.class, "name.aws.security.group", CommonConstants.HvType.AWS),
		    TypeInfo.construct(AwsConstants.TYPE.AWS_EC2INSTANCE, Ec2Instance.class, "name.aws.ec2instance", CommonConstants.HvType.AWS),
		    TypeInfo.construct(AwsConstants.TYPE.AWS_EC2INSTANCE_SNAPSHOT, null, "name.aws.ec2snapshot", CommonConstants.HvType.AWS),
		    TypeInfo.construct(AwsConstants.TYPE.AWS_VOLUME, Volume.class, "name.aws.volume", CommonConstants.HvType.AWS),
		    TypeInfo.construct(AwsConstants.TYPE.AWS_NETWORK_INTERFACE, NetworkInterface.class, "name.aws.network.interface", CommonConstants.HvType.AWS),
		    TypeInfo.construct(AwsConstants.TYPE.AWS_SUBNET, Subnet.class, "name.aws.subnet", CommonConstants.HvType.AWS),
		    TypeInfo.construct(AwsConstants.TYPE.AWS_VPC, Vpc.class, "name.aws.vpc", CommonConstants.HvType.AWS),
		    TypeInfo.construct(AwsConstants.TYPE.AWS_AMI, Ami.class, "name.aws.ami", CommonConstants.HvType.AWS),
		    TypeInfo.construct(AwsConstants.TYPE.AWS_BACKUP_OBJECT_PHY, AwsPluginBackupObject.class, "name.aws.bo.phy", CommonConstants.HvType.AWS),
		    TypeInfo.construct(AwsConstants.TYPE.AWS_TAG, Tag.class, "name.aws.tag", CommonConstants.HvType.AWS),
		    TypeInfo.construct(AwsConstants.TYPE.AWS_BUCKET, Bucket.class, "name.aws.bucket", CommonConstants.HvType.AWS)
		);
	//@formatter:on

	private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<Class, TypeInfo>(TYPE_INFO_LIST.size());
	/**
	 * All three maps are sized from the list length and written only in the static block below;
	 * after class initialization they are only read.
	 */
	private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<String, TypeInfo>(TYPE_INFO_LIST.size());
	private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<Long, TypeInfo>(TYPE_INFO_LIST.size());
	
	static {
		for (TypeInfo typeInfo : TYPE_INFO_LIST) {
			// The snapshot entry has a null class, so it is stored under the null key, which
			// HashMap permits, and resolve(null, item) returns the snapshot TypeInfo. If two
			// entries share a class, name or UUID, the later one in the list replaces the earlier
			// one in that map.
			CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
			TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
			TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
		}
		// The registered instance is created here, apart from the one Spring builds for
		// @Component; both read the same static maps.
		InventoryTypeService.addProvider(new AwsInventoryTypeProvider());
	}
	
	
	
	
	/**
	 * The lookup uses the class alone, so item is ignored and may be null. A class not in the list
	 * yields null.
	 */
	@Override
	public TypeInfo resolve(Class clazz, @N Identifiable item) {
		return CLASS_TO_INFO.get(clazz);
	}

	/**
	 * This is an exact-key lookup, so a type name that is not registered returns null.
	 */
	@Override
	public TypeInfo resolve(String typeName) {
		return TYPE_NAME_TO_INFO.get(typeName);
	}

	/**
	 * The key is the UUID each TypeInfo reports, so an unregistered or null UUID returns null.
	 */
	@Override
	public TypeInfo resolve(Long typeUuid) {
		return TYPE_UUID_TO_INFO.get(typeUuid);
	}

	/**
	 * Maps a broad category to the set of AWS type names kept in AwsConstants. Any category not
	 * listed below gets an empty immutable set rather than null.
	 */
	@Override
	public Set<String> getTypesFor(TYPE_CLASS typeClass) {
		switch (typeClass) {
		case VM:
			return AwsConstants.VMS;
		case VIRTUAL_DISK:
			return AwsConstants.VIRTUAL_DISKS;
		case NETWORK:
			return AwsConstants.NETWORKS;
		case DISCOVERY_ITEM:
			return AwsConstants.DISCOVERY_ITEMS;
		default:
			return Collections.emptySet();
		}
	}

	/**
	 * No subtype is derived for AWS items, so every call returns null.
	 */
	@Override
	public String resolveSubType(Class clazz, Object item) {
		return null;
	}

	/**
	 * The display name comes from the class's TypeInfo alone; subType is not consulted.
	 */
	@Override
	public Object resolveHumanDisplayName(Class clazz, String subType) {
		return resolve(clazz, null).getDisplayName();
	}

}
