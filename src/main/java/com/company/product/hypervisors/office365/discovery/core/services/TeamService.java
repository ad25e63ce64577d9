/*
 * Keeps local Team records in step with teams read from Microsoft Graph for one discovery item,
 * and answers lookups by discovery item, type group, guid and id. discover skips teams with no id
 * or with duplicate stored matches. It then takes an exclusive lock, either on the existing entity
 * or on a string built from the team id and discovery item id. With the lock held it fills or
 * refreshes the record, including the member list fetched through the request's Exchange graph
 * service, and saves it inside gr.write. The finally block releases whatever lock was obtained,
 * whether the method returns, is refused the lock or fails.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.string.ToStringRecursiveStyle;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TeamService {
	
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	
	@Autowired
	@Qualifier( "AlerterDump" )
	private Alerter alerterDump;	
	
	@Autowired
	private GenericResolver gr;	

	@Autowired
	private LockService lockService;
	
	/**
	 * One static owner label is shared by every lock this service takes, across all instances.
	 */
	private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 Teams service");


	public List<Team> getByDiscoveryItem(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			// Ordered by Restriction.NAME_ASC_CI.
			return gr.getMultipleByAttribute(Team.class, Restriction.NAME_ASC_CI , "discoveryItem", di);
		} catch( Throwable t ) {
			throw new Office365DiscoveryServiceException(t);
		}
	}
	
	public List<Team> getByTypeGroup(Office365TypeGroup typeGroup) throws Office365DiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(Team.class, Restriction.NAME_ASC_CI , "office365TypeGroup", typeGroup);
		} catch( Throwable t ) {
			throw new Office365DiscoveryServiceException(t);
		}
	}	
		
	
	public List<Team> getByGuids(final List<String> guidList) throws Office365DiscoveryServiceException {
		try {
			// The whole guid list is passed as a single attribute value.
			return gr.getMultipleByAttribute(Team.class, null, "guid", guidList);
		} catch( Throwable t ) {
			throw new Office365DiscoveryServiceException(t);
		}
	}
	
	public int getTeamCount(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {		
			return gr.getInstanceCount(Team.class, null, "discoveryItem", di);
		} catch( Throwable t ) {
			throw new Office365DiscoveryServiceException(t);
		}
	}	
	
	
	/**
	 * The condition is set on the passed object before saving, so a failed save leaves the
	 * caller's object changed.
	 */
	public void setCondition(final Team team, final Hierarchical.CONDITION condition) throws Office365DiscoveryServiceException {
		
		try {
			team.setCondition(condition);
			gr.save(team);
		
		} catch( Throwable t ) {
			throw new Office365DiscoveryServiceException(t);
		}
		
	}
	
	
	public Team discover(final DiscoverTeamRequest request) throws Office365DiscoveryServiceException {
		
		LockResult lock = null;
		
		try {
			Office365DiscoveryItem di = request.getDi();
			com.microsoft.graph.models.Team team = request.getTeam();
			
			String displayName = team.displayName;
			
			alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", displayName, Office365Utils.getClassName(team) );

			if (GlobalSettingsService.isDebugMode()) {
				alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump", Office365Utils.getClassName(team), ReflectionToStringBuilder.toString(team, ToStringRecursiveStyle.getInstance()));
			}
			
			// Without an id the team cannot be matched or locked, so null is returned and nothing
			// is stored.
			if (team.id == null || team.id.isEmpty()) {
				alerter.l7warn("office365.services.discovery.item.no.id", displayName, Office365Utils.getClassName(team));
				return null;				
			}
			
			// Teams are matched per discovery item, so the same Graph team found under two
			// discovery items gives two records; more than one match within one item is treated as
			// ambiguous.
			List<Team> candidates = gr.getMultipleByAttribute(Team.class, null, "discoveryItem", di, "guid", team.id);
			if (candidates.size() > 1) {
				alerter.l7warn("office365.services.discovery.item.duplicates", Office365Utils.getPluralClassName(team), team.id);
				return null;
			}
			
			Team localTeam = (candidates.size() == 1 ? candidates.get(0) : new Team());
			
			// Existing teams are locked as entities, new ones by a uuid derived from team and discovery item
			if (localTeam.getId() != null) {
				LockRequest lockRequest = LockRequest.exclusive(localTeam, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER);
				lock = lockService.lock(lockRequest); 				
			} else {
				// For example, a team id of "abc" under discovery item 7 gives "abc_7", so two
				// discoveries of the same new team for the same item compete for one lock.
				String lockUuid = createLockUuid(di, team);
				LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
				lock = lockService.lock(lockRequest);
			}

			// When the lock is refused, localTeam is returned unchanged, which for a new team is
			// an unsaved Team with a null id; the finally block still passes this lock to unlock.
			if (lock.notGranted()) {
				alerter.l7warn("office365.services.discovery.item.cannot.lock", displayName, Office365Utils.getClassName(team), Office365Utils.getClassName(team), LockUtils.getBlockingActivity(lock, gr));
				return localTeam;
			}
			
			// Guid and added time are set only on first discovery; existing teams keep their
			// original added timestamp.
			if (localTeam.getId() == null) {
				localTeam
					.setGuid(team.id)
					.setAdded(request.getTimestamp());
			}
			
			// Discovery item and type group are rewritten on every pass, so they follow the
			// current request.
			localTeam
				.setDiscoveryItem(request.getDi())
				.setOffice365TypeGroup(request.getTypeGroup());
			
			// The member fetch runs while the lock is held; if it throws, nothing is saved, the
			// error is wrapped and the lock is still released.
			List<String> members = request.getExchangeGraphService().getMembersOfTeam(team.id, request.getMailboxTypeMap());
			localTeam.setMembers(members);  
			

			// Each team seen again is reset to NORMAL, overwriting any condition set through
			// setCondition.
			Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL; 
				
			localTeam.setCondition(condition);		

			localTeam			
			.setName(team.displayName) 
			.setWebUrl(team.webUrl)
			.setUpdated(request.getTimestamp());

			
			
			// The save and the end log run together inside the resolver's write callback.
			gr.write( () -> { 
			
				gr.save(localTeam);
								
				alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", displayName, Office365Utils.getClassName(team), localTeam.toString());

			});
			
			
			return localTeam;
			
		} catch( Throwable t ) {
			throw new Office365DiscoveryServiceException(t);
			
		} finally {
			// lock stays null only if lockService.lock threw or the method left before locking, so
			// unlock is called exactly for locks that were obtained, granted or not.
			if (lock != null) {
				lockService.unlock(lock);				
			}
		}
	}	

	/**
	 * Looks up by guid alone across all discovery items and returns the owning discovery item's
	 * id, or null when no team has that guid.
	 */
	public Long detectSourceAccount(String itemGuid) throws Office365DiscoveryServiceException {
		try {
			Team item = gr.getSingleByAttribute(Team.class, null, "guid", itemGuid);
			return item != null ? item.getDiscoveryItem().getId() : null;
		} catch( Throwable t ) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	private String createLockUuid(Office365DiscoveryItem di, com.microsoft.graph.models.Team team) {
		// Joins the Graph team id and discovery item id with an underscore.
		return team.id + "_" + di.getId();
	}

	public Team getByGuid(final String guid) throws Office365DiscoveryServiceException {
		try {
			return gr.getSingleByAttribute(Team.class, null, "guid", guid);
		} catch( Throwable t ) {
			throw new Office365DiscoveryServiceException(t);
		}
	}	
	
	public Long detectSourceAccountByTeamId(Long teamId) throws Office365DiscoveryServiceException {
		
		try {
			
			// A null id returns null before any lookup; a missing team or one without a discovery
			// item also gives null.
			if (teamId == null) {
				return null;
			}
			
			Team team = gr.get(Team.class, teamId);
			return team != null && team.getDiscoveryItem() != null 
					? team.getDiscoveryItem().getId()
					: null;
		} catch( Throwable t ) {
			throw new Office365DiscoveryServiceException(t);
		}
		
	}	 

}
