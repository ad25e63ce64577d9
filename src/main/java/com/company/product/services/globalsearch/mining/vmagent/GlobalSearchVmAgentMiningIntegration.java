/*
 * Supplies global search with an SQL subselect that lists VM-agent remote nodes in the shared
 * result columns, with a constant category and type and empty uuid, subType and specificInfo.
 * buildQuery adds a name or host filter only when there is search text.
 */
package com.company.product.services.globalsearch.mining.vmagent;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchVmAgentMiningIntegration implements GlobalSearchDataMining {
	
	/**
	 * buildQuery closes the parenthesis opened here. Enum ordinals are inlined into the SQL, so
	 * reordering HvType or TransporterHost.TYPE changes which rows match.
	 */
	private static final String FROM_TRANSPORTER =
			"(SELECT o.id AS id"
			+ ", CAST(o.name AS VARCHAR) AS name"
			+ ", '" + GlobalSearchConstants.CATEGORY.VM_AGENT.toString() + "' AS category"
			+ ", CAST(" + CommonConstants.HvType.NONE.ordinal() + " AS VARCHAR) AS hvType"
			+ ", '' AS uuid"
			+ ", '" + ApiConstants.TYPE.TRANSPORTER.toString() + "' AS type"
			+ ", CAST('' AS VARCHAR) AS subType"
			+ ", '' AS specificInfo"
			+ " FROM RemoteNodes AS o"
			+ " WHERE o.type = " + TransporterHost.TYPE.VMAGENT.ordinal() + "";

	/**
	 * Callers must bind both :searchText and :escapedSearchText.
	 */
	private static final String WHERE_TRANSPORTER =
			" AND (   lower(o.name) LIKE :searchText"
			+ "    OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\'"
			+ "    OR lower(o.host) LIKE :searchText"
			+ "    OR lower(o.host) LIKE :escapedSearchText ESCAPE '\\')";

	@Override
	public String buildQuery(final String searchText) {
		// With no search text, every VM-agent node is returned.
		if (StringUtils.isEmpty(searchText)) {
			return FROM_TRANSPORTER + " )"; 
		}
		
		return FROM_TRANSPORTER + WHERE_TRANSPORTER + " )";
	}

}
