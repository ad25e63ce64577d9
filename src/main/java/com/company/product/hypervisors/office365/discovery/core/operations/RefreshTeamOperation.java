/*
 * Refreshes one stored Team against Microsoft Graph. It checks that the team still exists, fetches
 * it and hands it to TeamService for discovery, or else records why that could not happen. The
 * team's condition ends NORMAL through discovery, NOT_FOUND when Graph no longer has it, or
 * INACCESSIBLE when fetching or discovery fails. Condition changes go through markAs inside a
 * GenericResolver write, and every failure leaves run as an Office365DiscoveryServiceException.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.call.RefreshTeamRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("Office365RefreshTeamOperation")
public class RefreshTeamOperation extends AbstractOffice365DiscoveryOperation {
	/** REFERENCES **/
	@Autowired
	@Qualifier("AlerterDump")
	protected Alerter alerterDump;

	@Autowired
	private TeamService teamService;
	
	@Autowired
	private Office365TypeGroupService office365TypeGroupService;
	
	/** API **/
	public void run(RefreshTeamRequest request) throws Office365DiscoveryServiceException {
		try {
			// The request's team is reattached so its GUID and discovery item can be read in this
			// session; markAs reattaches again inside its own write.
			Team localTeam = gr.reattach(request.getTeam());

			LoggerInfo loggerInfo = new LoggerInfo(alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(), GlobalSettingsService.isDebugMode());
			com.microsoft.graph.models.Team team = null;
			Hierarchical.CONDITION condition = null;
			// The Graph service is closed when this block ends, including on the early return and
			// on the rethrow from discovery, so the discovery request built below must not outlive
			// it.
			try(ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, localTeam, loggerInfo)){
				boolean isTeamExisting = exchangeGraphService.isTeamExist(localTeam.getGuid());
				if(isTeamExisting){
					try {
						team = exchangeGraphService.getTeamById(localTeam.getGuid());
						condition = Hierarchical.CONDITION.NORMAL;
					} catch(Throwable t) {
						// an existing but unreadable team is marked inaccessible without failing the refresh
						markAs(request.getTeam(), Hierarchical.CONDITION.INACCESSIBLE);
						return;
					}
				} else {
					condition = Hierarchical.CONDITION.NOT_FOUND;
				}
				// Only a team that was read successfully reaches discovery; NOT_FOUND falls to the
				// else branch, and the unreadable case has already returned.
				if(condition == Hierarchical.CONDITION.NORMAL){
					try {
						// One timestamp is taken here and passed along with the fetched team, the
						// request's mailbox type map, the TEAM type group of the team's discovery
						// item and the still-open Graph service.
						DateTime timestamp = DatetimeUtils.getCurrentDatetime();
						Office365DiscoveryItem di = gr.reattach(localTeam.getDiscoveryItem());
						Office365TypeGroup typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.TEAM);
						DiscoverTeamRequest teamRequest = new DiscoverTeamRequest(team, request.getMailboxTypeMap(), typeGroup, di, exchangeGraphService,
								timestamp);
						teamService.discover(teamRequest);						
					} catch (Throwable t) {
						// Unlike a failed fetch, a failed discovery both marks the team
						// INACCESSIBLE and propagates to the caller.
						markAs(request.getTeam(), Hierarchical.CONDITION.INACCESSIBLE);
						throw new Office365DiscoveryServiceException(t);
					}
				} else {
					markAs(localTeam, condition);
				}
			}
		} catch(Office365DiscoveryServiceException t) {
			throw t;
		} catch(Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/** INTERNALS **/
	private void markAs(Team team, Hierarchical.CONDITION condition) throws Exception {
		// The condition and an updated time of now are set on a copy reattached inside gr.write,
		// so the change goes through the resolver's write rather than onto the instance passed in.
		gr.write(() -> {
			Team teamLocal = gr.reattach(team);
			teamLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);	
		});
	}
}
