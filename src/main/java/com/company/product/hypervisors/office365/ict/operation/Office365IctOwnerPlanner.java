package com.company.product.hypervisors.office365.ict.operation;

import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Chooses a single owner among ICT owner candidates.
 */
final class Office365IctOwnerPlanner {

  private Office365IctOwnerPlanner () {}

  /**
   * One owner candidate. {@code depth} is the specificity of its source object, computed from
   * {@code sourceLu}.
   */
  static final class Candidate {
    private final String sourceVid;
    private final SourceItem sourceItem;
    private final Identifiable sourceLu;
    private final SourceContainer container;
    private final int depth;
    private final int applyOrder;

    /**
     * depth is computed once here, so later changes to the group chain do not alter it.
     */
    Candidate (String sourceVid, SourceItem sourceItem, Identifiable sourceLu, SourceContainer container, int applyOrder) {
      this.sourceVid = sourceVid;
      this.sourceItem = sourceItem;
      this.sourceLu = sourceLu;
      this.container = container;
      this.depth = Office365IctOwnerPlanner.specificity(sourceLu);
      this.applyOrder = applyOrder;
    }

    String getSourceVid () { return sourceVid; }
    SourceItem getSourceItem () { return sourceItem; }
    Identifiable getSourceLu () { return sourceLu; }
    SourceContainer getContainer () { return container; }
    int getDepth () { return depth; }
    int getApplyOrder () { return applyOrder; }
  }

  /**
   * Specificity of a source object: for an Office365TypeGroup it is 1 plus the number of its
   * parent type groups; anything else has depth 0.
   */
  static int specificity (Identifiable sourceLu) {
    // A null sourceLu also yields 0.
    if (!(sourceLu instanceof Office365TypeGroup)) return 0;

    // Guard against a self-referential chain: never follow the same group twice.
    Set<Office365TypeGroup> visited = Collections.newSetFromMap(new IdentityHashMap<>());
    // A repeat is decided by identity, not equals. Example: G with parent P with parent R gives 3;
    // a loop G -> P -> G stops at the repeat and gives 2.
    visited.add((Office365TypeGroup) sourceLu);
    int depth = 1;
    for (Office365TypeGroup parent = ((Office365TypeGroup) sourceLu).getparentTypeGroup(); parent != null; parent = parent.getparentTypeGroup()) {
      if (!visited.add(parent)) {
        break;
      }
      depth++;
    }
    return depth;
  }

  /**
   * Picks the candidate with the greatest depth; on equal depth the earlier candidate wins.
   *
   * @param candidates  the owner candidates
   * @param rowsForVid  existing source object rows, or {@code null} to skip the same-parent check
   * @return the owner, or {@code null} when there are no candidates or any row has the same parent
   *         as one of the candidates' containers
   */
  static @N Candidate chooseOwner (List<Candidate> candidates, @N List<? extends SourceObject> rowsForVid) {
    if (candidates == null || candidates.isEmpty()) {
      return null;
    }
    // No owner is chosen when an existing row already sits in a candidate's container.
    if (rowsForVid != null) {
      // An empty row list passes. One match between any row and any candidate container yields
      // null.
      for (Candidate c : candidates) {
        for (SourceObject row : rowsForVid) {
          if (row.isSameParent(c.getContainer())) {
            return null;
          }
        }
      }
    }
    Candidate owner = candidates.get(0);
    for (Candidate c : candidates) {
      // Strict > keeps the first of equal depths. For depths [2, 3, 3] the candidate at index 1
      // wins.
      if (c.getDepth() > owner.getDepth()) {
        owner = c;
      }
    }
    return owner;
  }
}
