/*
 * Supplies the vCloud parts of a global search SQL query, each built as a UNION ALL of subqueries
 * that share one column layout: id, name, category, hvType, uuid, type, subtype and specificInfo.
 * The protected search combines vApps, standalone VMs and VMs inside vApps that are tied to jobs.
 * The unprotected search combines vApps and VMs inside vApps that are not tied to any job. When
 * the search text is non-empty, the vApp-VM subquery holds a :searchText named parameter that the
 * caller must bind.
 */
package com.company.product.hypervisors.vcloud.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * build Vcloud specific search query
 */
@Service
public class GlobalSearchVcloudQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    /**
     * MessageFormat template: {0} category, {1} hvType ordinal, {2} type, {3} subtype SQL
     * expression, {4} an optional not, and {5} an optional name filter. Doubled quotes become one
     * literal quote, so '''' yields the empty SQL string ''. A VM matches when its vApp exists and
     * some job of type 0 or 1 has a SourceVid that starts with the VM type prefix. That
     * SourceVid's number after the prefix and hyphen must also equal the VM id, so the prefix
     * followed by -42 matches VM id 42.
     */
    static final String SAMPLE_VCLOUD = "( SELECT vms.id AS id, " +
            "CAST(vms.name AS VARCHAR) AS name, " +
            "''{0}'' AS category, " +
            "CAST({1} AS VARCHAR) AS hvType," +
            "'''' AS uuid, " +
            "''{2}'' AS type, " +
            "{3} AS subtype, " +
            "'''' AS specificInfo " +
            "FROM vcloud_VirtualMachines AS vms " +
            " WHERE exists (select 1 from vcloud_Vapps t " +
            " where {4} exists ( select 1 from JobObjects jo left join Jobs j on jo.JobId = j.Id where jo.SourceVid " +
            "like ''"+ ApiConstants.VCLOUD_TYPE.VCLOUD_VM +"%'' and (j.Type = 1 OR j.Type = 0) and " +
            "cast(replace(jo.SourceVid, ''"+ApiConstants.VCLOUD_TYPE.VCLOUD_VM+"-'', '''') as int) = vms.id" +
            ") and vms.VAPPID = t.ID ) " +
            "{5} )";

    @Override
    public String buildQueryForProtected(final String searchText) {
        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, protectedCategory,
                        "vcloud_Vapps", ApiConstants.VCLOUD_TYPE.VCLOUD_VAPP.toString(), ApiConstants.HvType.VCLOUD.ordinal(), true, searchText),
                buildQueryFromTemplate(true, protectedCategory,
                        "vcloud_VirtualMachines", ApiConstants.VCLOUD_TYPE.VCLOUD_VM.toString(), ApiConstants.HvType.VCLOUD.ordinal(), true, searchText),
                buildSqlQueryFindProtectedVappVMs(searchText, true));
        // UNION ALL keeps every row from each subquery without removing duplicates.
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildQueryForUnProtected(final String searchText) {
        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, unProtectedCategory,
                        "vcloud_Vapps", ApiConstants.VCLOUD_TYPE.VCLOUD_VAPP.toString(), ApiConstants.HvType.VCLOUD.ordinal(), false, searchText),
                buildSqlQueryFindProtectedVappVMs(searchText, false));
        return String.join(" UNION ALL ", queries);
    }

    /**
     * Passing not for {4} turns the job check into a check that the VM has no matching job. The
     * subtype is passed as the literal SQL CAST('' AS VARCHAR), because MessageFormat does not
     * process quotes inside arguments. The name filter compares the lowercased VM name with
     * :searchText using LIKE.
     */
    private String buildSqlQueryFindProtectedVappVMs(final String searchText, final boolean isProtected) {
        return MessageFormat.format(SAMPLE_VCLOUD,
                isProtected ? protectedCategory : unProtectedCategory,
                ApiConstants.HvType.VCLOUD.ordinal(),
                ApiConstants.VCLOUD_TYPE.VCLOUD_VM.toString(),
                "CAST('' AS VARCHAR)",
                isProtected ? StringUtils.EMPTY : "not",
                !StringUtils.isEmpty(searchText) ? " and lower(vms.name) like :searchText " : "");
    }

    @Override
	public String buildReplicaQuery(final String searchText) {
		return null;
	}
}
