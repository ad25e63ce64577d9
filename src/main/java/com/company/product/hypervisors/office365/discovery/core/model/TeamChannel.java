/*
 * Maps one channel of an Office 365 team as a JPA entity whose parent in the hierarchy is its
 * Team. It has no discovery item link of its own: getDiscoveryItem reads it through the team.
 * isAccessible requires both the channel's own normal condition and the team's accessibility,
 * which in turn checks the team's type group. Unlike teams, channels report no licensed units.
 * Every setter except setCondition returns the instance for chaining.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.SourceItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Collections;
import java.util.Set;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "office365_TeamChannels")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TeamChannel implements O365Item, SourceItem, DiscoveryItemAware<Office365DiscoveryItem>
{
	@Override
	public Hierarchical getParent()
	{
		return this.team;
	}

	/**
	 * Walks channel, then team, then type group. A null condition or null team throws
	 * NullPointerException.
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

	/**
	 * Goes through the lazily loaded team and then its lazily loaded discovery item, so both must
	 * be loadable at call time. A channel with no team set throws NullPointerException.
	 */
	@Override
	public Office365DiscoveryItem getDiscoveryItem()
	{
		return this.team.getDiscoveryItem();
	}

	/** Identifier */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * This is the owning side of Team.channels. Setting this field is what writes TeamId; adding
	 * the channel to the team's list alone does not.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TeamId", nullable = false)
	private Team team;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "Guid", nullable = false)
	private String guid;

	@Basic
	@Column(name = "Description", nullable = true)
	private String description;

	/**
	 * Kept as a boxed Boolean so an unknown value can stay null. The getter returns it as is, so
	 * callers must handle null.
	 */
	@Basic
	@Column(name = "IsFavoriteByDefault", nullable = true)
	private Boolean isFavoriteByDefault;

	@Basic
	@Column(name = "Email", nullable = true)
	private String email;

	@Basic
	@Column(name = "WebUrl", nullable = true)
	private String webUrl;

	/**
	 * Stored as free text with no check against a fixed set of values.
	 */
	@Basic
	@Column(name = "MembershipType", nullable = true)
	private String membershipType;

	@Basic
	@Column(name = "Condition", nullable = false)
	private Hierarchical.CONDITION condition;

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

	public Team getTeam()
	{
		return this.team;
	}

	public TeamChannel setTeam(Team team)
	{
		this.team = team;
		return this;
	}

	public TeamChannel setId(Long id)
	{
		this.id = id;
		return this;
	}

	public TeamChannel setName(String name)
	{
		this.name = name;
		return this;
	}

	@Override
	public String getGuid()
	{
		return this.guid;
	}

	public TeamChannel setGuid(String guid)
	{
		this.guid = guid;
		return this;
	}

	public String getDescription()
	{
		return description;
	}

	public TeamChannel setDescription(String description)
	{
		this.description = description;
		return this;
	}

	public String getEmail()
	{
		return email;
	}

	public TeamChannel setEmail(String email)
	{
		this.email = email;
		return this;
	}

	public String getMembershipType()
	{
		return membershipType;
	}

	public TeamChannel setMembershipType(String membershipType)
	{
		this.membershipType = membershipType;
		return this;
	}

	public String getWebUrl()
	{
		return webUrl;
	}

	public TeamChannel setWebUrl(String webUrl)
	{
		this.webUrl = webUrl;
		return this;
	}

	public Boolean isFavoriteByDefault()
	{
		return isFavoriteByDefault;
	}

	public TeamChannel setIsFavoriteByDefault(Boolean favoriteByDefault)
	{
		isFavoriteByDefault = favoriteByDefault;
		return this;
	}

	public DateTime getAdded()
	{
		return this.added;
	}

	public TeamChannel setAdded(DateTime added)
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
	public TeamChannel setUpdated(DateTime updated)
	{
		this.updated = updated;
		return this;
	}

	@Override
	public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers()
	{
		// Always returns an empty set, whatever the channel holds.
		return Collections.emptySet();
	}

	@Override
	public String toString()
	{
		// Unlike the other fields, this reads the team's uuid and name, so it throws if team is
		// null and may load the lazy team.
		return "TeamChannel{" +
				"id=" + id +
				", TeamUUID=" + team.getUuid() +
				", TeamName=" + team.getName() +
				", name='" + name + '\'' +
				", guid='" + guid + '\'' +
				", condition=" + condition +
				'}';
	}
}
