package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Office365 variant of the filter-remove operation. It keeps an object out of the removal plan
 * together with the ancestors that were planned with it.
 */
@Component("Office365FilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {


    @Override
    protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        //DO NOTHING
    }



    /**
     * Takes the object with this VID out of plannedForRemoval, then climbs to its parent and
     * repeats. The map is changed in place. Null arguments return without changes.
     */
    @Override
    protected void removeFromList(
            final String vid,
            final Map<HasTypeId, Set<Long>> plannedForRemoval,
            final String reason
    ) {
        // Nothing to do for invalid inputs
        if ( null == vid || null == plannedForRemoval ) {
            return;
        }

        // Start working with VID
        String  currentVid  = vid;

        // Create VID "stack"
        List<String>    vidList = new ArrayList<>(1);
        // The list never holds more than one VID, so the loop is a straight walk up the parent
        // chain.
        vidList.add(currentVid);

        // Iterate over objects to spare
        do {
            // Get current VID
            currentVid  = vidList.get(0);

            // Remove current VID from the stack
            vidList.remove(0);

            // Skip nonexistent objects
            if ( null == currentVid  ) {
                continue;
            }

            // Get list to spare for the current VID type
            TypeInfo typeInfo   = InventoryTypeService.getTypeInfoFromVid(currentVid);
            // The plan is keyed by type, so only ids of the current VID's type can be spared at
            // this step.
            Set<Long> candidates = plannedForRemoval.get( typeInfo.getType() );

            // Not found? Next VID
            if ( null == candidates || candidates.isEmpty() ) {
                continue;
            }

            // Look for the current object in the list
            Identifiable item    = InventoryUtils.<Identifiable> get(gr, currentVid);
            // The climb stops at the first object that is not Hierarchical or was not planned for
            // removal, because remove() then returns false.
            if ( item instanceof Hierarchical && candidates.remove( item.getId() ) ) {
                // Tell the user about object's sparing
                alerter.l7info(
                        Options.prefixedBy( new Identifiable[] { item } ),
                        currentVid.equals(vid)
                                ? "office365.services.discovery.ict.sparing1"
                                : "office365.services.discovery.ict.sparing3",
                        reason
                );

                // Add parent to the VID stack
                Identifiable    parent  = ((Hierarchical) item).getParent();
                if ( null != parent ) {
                    // A null VID pushed here is skipped on the next pass, which ends the loop.
                    vidList.add( InventoryTypeService.toVid(parent) );
                }
            }
        } while ( vidList.size() > 0 );
    }


}
