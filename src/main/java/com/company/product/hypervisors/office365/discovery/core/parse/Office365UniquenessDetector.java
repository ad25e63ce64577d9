/*
 * Checks whether another stored Office 365 discovery item already uses the same tenant id and
 * client id as a given one. It logs the verdict and returns it, together with the clashing item
 * when one exists.
 */
package com.company.product.hypervisors.office365.discovery.core.parse;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.services.Office365DiscoveryItemService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class Office365UniquenessDetector {
	/** REFERENCES **/
	@Autowired
	private Office365DiscoveryItemService office365DiscoveryItemService;
	
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	/** API **/
	public UniquenessAssessmentResult isAccountUnique(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			// MATCH_FOUND remains only when every candidate has the same id as di, for example
			// when the lookup returns just di itself; existingDi is then null.
			UniquenessAssessmentResult.RESULT result = UniquenessAssessmentResult.RESULT.MATCH_FOUND;
			Office365DiscoveryItem existingDi = null;
			List<Office365DiscoveryItem> candidates = this.office365DiscoveryItemService.getByTenantIdAndClientId(di.getTenantId(), di.getClientId());
			if(!candidates.isEmpty()){
				// The first candidate with a different id decides: for candidates [di, A, B] the
				// result is DUPLICATE_FOUND with existingDi A.
				for(Office365DiscoveryItem candidate:candidates){
					if(!candidate.getId().equals(di.getId())){
						result = UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND;
						existingDi = candidate;
						break;
					}
				}
			} else {
				// No stored item has this tenant and client id, so existingDi stays null.
				result = UniquenessAssessmentResult.RESULT.NOTHING_FOUND;
			}
			alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "office365.services.discovery.uniqueness.result", new Object[]{result});
			return new UniquenessAssessmentResult(result, existingDi);
		
		} catch(Throwable t) {
			// Any failure, from the lookup or from logging, is wrapped.
			throw new Office365DiscoveryServiceException(t);
		}
	}

}
