/*
 * Refinement strategy that lists which hypervisor types have at least one host running virtual
 * machines and checks that list against a button's inventory-type list. validate rejects except
 * lists and empty lists, collect builds the type list once per context after the parent's collect,
 * and match passes a button when any collected type is in its list.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.PqlList;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.i18n.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class InventoryTypeProcessingStrategy extends AbstractHypervisorProcessingStrategy {

	private static final String INVENTORY_TYPE = "inventorytype";

	@Override
	public Pair<Boolean, String> validate(Object obj) {
		if (obj instanceof ProductQualifiedLeadButtonResponse) {
			final ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
			boolean result = true;
			String reason = "";
			if (button.hasInventoryTypes()) {
				final PqlList inventoryTypeList = button.getInventoryTypes();
				// EXCEPT is checked before emptiness, so a list holding only the except keyword
				// reports the except error rather than the empty-list one.
				if (PqlList.TYPE.EXCEPT.equals(inventoryTypeList.getType())) {
					reason = Lang.get("services.product.qualified.lead.field.not.support.except", "button.inventoryTypes");
					result = false;
				} else if (inventoryTypeList.isEmpty()) {
					reason = Lang.get("services.product.qualified.lead.field.empty.list", "button.inventoryTypes");
					result = false;
				}
			}
			return new ImmutablePair<>(result, reason);
		} else {
			return new ImmutablePair<>(Boolean.TRUE, "");
		}
	}

	@Override
	public void collect(Map<String, Object> context) throws Exception {
		super.collect(context);
		if (!context.containsKey(INVENTORY_TYPE)) {
			List<String> discoveryItemHypervisorTypes = collectDiscoveryItemHypervisorTypes(context);
			context.put(INVENTORY_TYPE, discoveryItemHypervisorTypes);
		}
	}

	@Override
	public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
		List<String> inventoryTypes = (List<String>) context.get(INVENTORY_TYPE);

		if (obj instanceof ProductQualifiedLeadButtonResponse) {
			final ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
			// A button without inventory types passes; comparison is case-insensitive since
			// PqlList lowercases both sides. If no type has running VMs, the empty list makes
			// contains return false even for an ALL list.
			final Boolean result = !button.hasInventoryTypes() || button.getInventoryTypes().contains(inventoryTypes);
			final String reason = result ? ""
					: Lang.get("services.refine.product.qualified.lead.inventory.type.not.match", button.getInventoryTypes());
			return new ImmutablePair<>(result, reason);
		} else {
			return new ImmutablePair<>(Boolean.TRUE, "");
		}
	}

	private List<String> collectDiscoveryItemHypervisorTypes(Map<String, Object> context) {
		final Map<CommonConstants.HvType, List<HostInfo>> hostInfo = (Map<CommonConstants.HvType, List<HostInfo>>) context
				.get("hypervisorinfo");
		final List<String> list = new ArrayList<>();
		for (CommonConstants.HvType hvType : hostInfo.keySet()) {
			for (HostInfo host : hostInfo.get(hvType)) {
				// break stops after the first host with VMs, so each type is added at most once: a
				// type with hosts of 0 and 2 VMs is listed, a type whose hosts all have 0 is not.
				if (host.getVmCount() > 0) {
					list.add(hvType.toString());
					break;
				}
			}
		}
		return list;
	}
}
