/*
 * Keeps local TeamChannel records for Office 365 teams in step with channels read from Microsoft
 * Graph, using the GenericResolver for every read and write. Simple lookups, removals and
 * condition changes wrap any Throwable in Office365DiscoveryServiceException. discover takes a
 * Graph Channel from the request and drops it if it has no id or is not a standard channel.
 * Otherwise it finds the local record by team and channel id, or creates one, copies the Graph
 * fields onto it and saves it inside gr.write.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamChannelRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.ChannelMembershipType;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TeamChannelService {
	
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	
	@Autowired
	@Qualifier( "AlerterDump" )
	private Alerter alerterDump;	
	
	@Autowired
	private GenericResolver gr;	

	
	
	public List<TeamChannel> getByTeam(Team team) throws Office365DiscoveryServiceException {
		try {
			// Results are ordered by Restriction.NAME_ASC_CI; the team object itself is the
			// attribute value.
			return gr.getMultipleByAttribute(TeamChannel.class, Restriction.NAME_ASC_CI , "team", team);
		} catch( Throwable t ) {
			throw new Office365DiscoveryServiceException(t);
		}
		
	}
	
	public void removeByTeam(Team team) throws Office365DiscoveryServiceException {
		try {
			gr.removeByAttribute(TeamChannel.class, null, "team", team);
		} catch( Throwable t ) {
			throw new Office365DiscoveryServiceException(t);
		}
		
	}
	
	public void removeByTeams(final List<Team> teams) throws Office365DiscoveryServiceException {
		try {
			gr.removeByAttribute(TeamChannel.class, null, "team", teams);
		} catch( Throwable t ) {
			throw new Office365DiscoveryServiceException(t);
		}
		
	}	
	
	/**
	 * The condition is changed on the passed object before saving, so if the save throws, the
	 * caller's object still carries the new condition.
	 */
	public void setCondition(final TeamChannel channel, final Hierarchical.CONDITION condition) throws Office365DiscoveryServiceException {
		
		try {
			channel.setCondition(condition);
			gr.save(channel);

		} catch( Throwable t ) {
			throw new Office365DiscoveryServiceException(t);
		}
		
	}	
	
	public TeamChannel discover(final DiscoverTeamChannelRequest request) throws Office365DiscoveryServiceException {
		try {
			Office365DiscoveryItem di = request.getDi();
			Channel channel = request.getChannel();
			Team team = request.getTeam();
			
			String displayName = channel.displayName;
			
			alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", displayName, Office365Utils.getClassName(channel) );

			if (GlobalSettingsService.isDebugMode()) {
				alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump", Office365Utils.getClassName(channel), ReflectionToStringBuilder.toString(channel, ToStringRecursiveStyle.getInstance()));
			}
			
			// A channel without a usable id cannot be matched to a stored record, so it is skipped
			// with a warning and null is returned without saving anything.
			if (channel.id == null || channel.id.isEmpty()) {
				alerter.l7warn("office365.services.discovery.item.no.id", displayName, Office365Utils.getClassName(channel));
				return null;				
			}
			
			// Only standard channels are discovered
			if (channel.membershipType != ChannelMembershipType.STANDARD) {
				// A null membershipType also fails this test, so the later membershipType.name()
				// call never sees null.
				alerter.l7warn("office365.services.discovery.team.channel.type.invalid", displayName);
				return null;
			}
			
			// The match uses both team and guid, so the same channel id stored under another team
			// is a separate record; more than one match is ambiguous and nothing is updated.
			List<TeamChannel> candidates = gr.getMultipleByAttribute(TeamChannel.class, null, "team", team, "guid", channel.id);
			if (candidates.size() > 1) {
				alerter.l7warn("office365.services.discovery.item.duplicates", Office365Utils.getPluralClassName(channel), channel.id);
				return null;
			}
			
			// A new TeamChannel has a null id until it is saved, so the block below sets guid,
			// team and added time only once; existing records keep their first added timestamp.
			TeamChannel localChannel = (candidates.size() == 1 ? candidates.get(0) : new TeamChannel());

			if (localChannel.getId() == null) {
				localChannel
					.setGuid(channel.id)
					.setTeam(team)
					.setAdded(request.getTimestamp());
			}

			// Every channel seen again is reset to NORMAL, which overwrites any condition set
			// earlier through setCondition.
			Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
			localChannel.setCondition(condition);		

			localChannel			
			.setName(channel.displayName) 
			.setWebUrl(channel.webUrl)
			.setEmail(channel.email)
			.setDescription(channel.description)
			.setMembershipType(channel.membershipType.name())
			.setIsFavoriteByDefault(channel.isFavoriteByDefault)
			.setUpdated(request.getTimestamp());

			// The save and the end log run together inside the resolver's write callback, so the
			// end message follows a save made in that callback.
			gr.write( () -> { 
				
				gr.save(localChannel);
												
				alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", displayName, Office365Utils.getClassName(channel), localChannel.toString());
			});
			
			return localChannel;
			
		} catch( Throwable t ) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

}
