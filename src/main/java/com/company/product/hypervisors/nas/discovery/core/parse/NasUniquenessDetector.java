package com.company.product.hypervisors.nas.discovery.core.parse;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.services.NasDiscoveryItemService;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Report whether the Nas item being added is a duplicate entry in the system.
 * 
 * Retrieve all records with the same path, ignoring those whose creation is
 * still pending; any remaining record other than the item itself is a
 * duplicate.
 */
@Component
public class NasUniquenessDetector {

  @Autowired
  private NasDiscoveryItemService nasDiscoveryItemService;

  @Autowired
  @Qualifier("AlerterDiscovery")
  private Alerter alerter;

  /**
   * Returns NOTHING_FOUND when no settled record shares the path, and DUPLICATE_FOUND with the
   * first record whose id differs from this item's. It returns MATCH_FOUND when every settled
   * record carries this item's own id. Any failure is rethrown as NasDiscoveryServiceException.
   */
  public UniquenessAssessmentResult isNasUnique(final NasDiscoveryItem di)
      throws NasDiscoveryServiceException {
    try {
      // Stays MATCH_FOUND only if every remaining candidate has the item's own id, as when an
      // existing item is re-checked on update.
      UniquenessAssessmentResult.RESULT result = UniquenessAssessmentResult.RESULT.MATCH_FOUND;
      NasDiscoveryItem existingDi = null;

      List<NasDiscoveryItem> candidates = nasDiscoveryItemService.getByPath(di.getPath());

      // Records still pending creation are dropped before the check, so they count neither as
      // duplicates nor as a match. removeIf needs getByPath to return a modifiable list.
      candidates.removeIf(c -> c.getStateInfo().getChangeStatus().createIsPending());

      if (!candidates.isEmpty()) {
        for (NasDiscoveryItem candidate : candidates) {
          // When checking a discovery item that is being updated, don't consider
          // it as a duplicate
          if (!candidate.getId().equals(di.getId())) {
            result = UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND;
            existingDi = candidate;
            break;
          }
        }
      } else {
        result = UniquenessAssessmentResult.RESULT.NOTHING_FOUND;
      }

      alerter.l7info(Options.prefixedBy(new Identifiable[] {di}),
          "nas.services.discovery.uniqueness.result", new Object[] {result});

      return new UniquenessAssessmentResult(result, existingDi);
    } catch (Throwable t) {
      throw new NasDiscoveryServiceException(t);
    }
  }
}
