/*
 * Maps an Office 365 team as a JPA entity that sits under an Office365TypeGroup and links to the
 * discovery item it belongs to; its channels are owned child rows. Accessibility is worked out up
 * the chain: a team is accessible only when its own condition is normal and its parent group
 * reports accessible, and each channel in turn asks its team. Member identifiers are kept in one
 * colon-joined column. getMembers splits that column back into a list, and
 * getLicensedUnitIdentifiers turns each member into a licensed unit of the user type. Every setter
 * except setCondition returns the instance for chaining.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HasSize;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "office365_Teams")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Team implements O365Item, SourceItem, DiscoveryItemAware<Office365DiscoveryItem>, HasSize
{
	/**
	 * These match the field names guid and discoveryItem, not the column names Guid and
	 * DiscoveryItemId.
	 */
	public final static String COLUMN_GUID = "guid";
	public final static String COLUMN_DI = "discoveryItem";

	@Override
	public Hierarchical getParent()
	{
		return this.office365TypeGroup;
	}

	/**
	 * Throws NullPointerException if the condition or the type group has not been set. Both
	 * columns are non-null, so a stored team has them.
	 */
	@Override
	public boolean isAccessible()
	{
		return (getCondition()
				.isNormal()
				&& getParent().isAccessible());
	}

	@Override
	public Hierarchical.CONDITION getCondition()
	{
		return this.condition;
	}

	@Override
	public void setCondition(Hierarchical.CONDITION condition)
	{
		this.condition = condition;
	}

	@Override
	public Office365DiscoveryItem getDiscoveryItem()
	{
		return this.discoveryItem;
	}

	/** Identifier */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DiscoveryItemId", nullable = false)
	private Office365DiscoveryItem discoveryItem;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "Guid", nullable = false)
	private String guid;

	@Basic
	@Column(name = "WebUrl", nullable = true)
	private String webUrl;

	@Basic
	@Column(name = "Members", nullable = true)
	private String members;

	@Basic
	@Column(name = "Condition", nullable = false)
	private Hierarchical.CONDITION condition;

	@ManyToOne
	@JoinColumn(name = "Office365TypeGroupId", nullable = false)
	private Office365TypeGroup office365TypeGroup;

	/**
	 * Owned by TeamChannel.team. Saving or deleting a team cascades to its channels, and removing
	 * a channel from this list deletes that channel. The list loads lazily, in ascending id order.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "team")
	@OrderBy(clause = "id ASC")
	private List<TeamChannel> channels;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Override
	public Long getId()
	{
		return this.id;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public String getUuid()
	{
		return this.guid;
	}

	@Override
	public CommonConstants.HvType getHvType()
	{
		return CommonConstants.HvType.OFFICE365;
	}

	/**
	 * Capacity is reported as zero, while allocated size uses the NO_DATA marker instead.
	 */
	@Override
	public Long getCapacityKb()
	{
		return Long.valueOf(0);
	}

	@Override
	public Long getAllocatedKb()
	{
		return Long.valueOf(CommonConstants.NO_DATA);
	}

	public Team setId(Long id)
	{
		this.id = id;
		return this;
	}

	public Team setDiscoveryItem(Office365DiscoveryItem discoveryItem)
	{
		this.discoveryItem = discoveryItem;
		return this;
	}

	public Team setName(String name)
	{
		this.name = name;
		return this;
	}

	@Override
	public String getGuid()
	{
		return this.guid;
	}

	public Team setGuid(String guid)
	{
		this.guid = guid;
		return this;
	}

	public String getWebUrl()
	{
		return webUrl;
	}

	public Team setWebUrl(String webUrl)
	{
		this.webUrl = webUrl;
		return this;
	}

	/** Members are stored as a single colon-separated string. */
	public List<String> getMembers()
	{
		// A null or empty column gives an empty list. Otherwise StringUtils.split drops empty
		// tokens, so "a::b" yields [a, b]. The list from Arrays.asList is fixed-size, so callers
		// cannot add or remove members through it.
		return (members != null && !members.isEmpty() ? Arrays.asList(StringUtils.split(members, ":"))
                : Collections.<String> emptyList());
	}

	/**
	 * A null or empty collection is stored as an empty string, not null. For example, [a, b]
	 * becomes "a:b", and a member that contains a colon reads back as two members.
	 */
	public Team setMembers(Collection<String> members)
	{
		this.members =
				(members == null || members.size() == 0 ? "" : StringUtils.join(members.iterator(), ":"));
		return this;
	}

	public DateTime getAdded()
	{
		return this.added;
	}

	public Team setAdded(DateTime added)
	{
		this.added = added;
		return this;
	}

	@Override
	public DateTime getUpdated()
	{
		return this.updated;
	}

	@Override
	public Team setUpdated(DateTime updated)
	{
		this.updated = updated;
		return this;
	}

	public Office365TypeGroup getOffice365TypeGroup()
	{
		return this.office365TypeGroup;
	}

	public Team setOffice365TypeGroup(Office365TypeGroup office365TypeGroup)
	{
		this.office365TypeGroup = office365TypeGroup;
		return this;
	}

	@Override
	public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers()
	{
		// Builds one identifier per stored member. Each carries the OFFICE365 type, the user type
		// name, the member string as both id and name, and this team's vid from
		// InventoryTypeService.
		List<String> members = getMembers();
		Set<LicensedUnitIdentifier> licensedUnitIdentifiers = new HashSet<>();
		for (String member : members)
		{
			licensedUnitIdentifiers.add(new LicensedUnitIdentifier(CommonConstants.HvType.OFFICE365,
					Office365Constants.TYPE.OFFICE365_USER.name(),
					String.valueOf(member),
					member,
					InventoryTypeService.toVid(this)));
		}
		return licensedUnitIdentifiers;
	}

	@Override
	public String toString()
	{
		// Leaves out channels and the discovery item, so printing does not trigger lazy loading of
		// those associations.
		return "Team{" +
				"id=" + id +
				", name='" + name + '\'' +
				", guid='" + guid + '\'' +
				", condition=" + condition +
				", webUrl='" + webUrl + '\'' +
				'}';
	}
}
