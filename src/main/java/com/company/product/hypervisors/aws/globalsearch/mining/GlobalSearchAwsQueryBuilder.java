/*
 * Supplies the AWS parts of the global search SQL: unions of protected and unprotected EC2
 * instances and regions, and a replica query over AMIs that have savepoints. Each builder returns
 * one SQL string. The shared template method produces the instance and region parts, which are
 * then joined with UNION ALL. The replica query is assembled from the three constants.
 */
package com.company.product.hypervisors.aws.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchAwsQueryBuilder implements GlobalSearchHypervisorQueryBuilder {
    /**
     * Columns are cast or filled with empty strings so each row has the fixed set id, name,
     * category, hvType, uuid, type, subType and specificInfo; the opening parenthesis is closed
     * only by GROUP_BY.
     */
    private final static String REPLICA_TEMPLATE
            = "( SELECT aws.id AS id" +
            ", CAST(aws.name AS VARCHAR) AS name" +
            ", '" + GlobalSearchConstants.CATEGORY.REPLICA + "' AS category" +
            ", CAST(" + ApiConstants.HvType.AWS.ordinal() + " AS VARCHAR) AS hvType" +
            ", '' AS uuid" +
            ", '" + ApiConstants.AWS_TYPE.AWS_AMI + "' AS type" +
            ", CAST('' AS VARCHAR) AS subType" +
            ", '' AS specificInfo" +
            " FROM aws_Ami AS aws join Savepoints sp on aws.id = sp.amiId";
    private final static String REPLICA_WHERE = " where lower(aws.name) like :searchText";
    /**
     * Closes the parenthesis opened in REPLICA_TEMPLATE, so it must always be appended last.
     */
    private final static String GROUP_BY = " group by aws.id, aws.name )";

    @Override
    public String buildQueryForProtected(final String searchText) {
        // The first query is searching for Ec2 instances inventory items that are protected
        // The second query is searching for Ec2 regions inventory items that are protected
        final List<String> queries = CollectionUtils.arl(buildQueryFromTemplate(true, protectedCategory, "aws_Ec2Instances", ApiConstants.AWS_TYPE.AWS_EC2INSTANCE.toString(), ApiConstants.HvType.AWS.ordinal(), true, searchText),
                buildQueryFromTemplate(false, protectedCategory, "aws_Regions", AwsConstants.TYPE.AWS_REGION.toString(), ApiConstants.HvType.AWS.ordinal(), true, searchText));
        // UNION ALL keeps every row, so duplicates between the instance and region parts are not
        // removed.
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildQueryForUnProtected(final String searchText) {
        // Excludes regions whose discovery item is of type 3
        final String additionalFilter = "t.discoveryItemId not in (select di.id from aws_DiscoveryItems as di " +
                "join aws_Regions as rg on di.id = rg.discoveryItemId where di.type = 3)";
        final List<String> queries = CollectionUtils.arl(buildQueryFromTemplate(true, unProtectedCategory, "aws_Ec2Instances", ApiConstants.AWS_TYPE.AWS_EC2INSTANCE.toString(), ApiConstants.HvType.AWS.ordinal(), false, searchText),
                buildQueryFromTemplate(false, unProtectedCategory, "aws_Regions", AwsConstants.TYPE.AWS_REGION.toString(), ApiConstants.HvType.AWS.ordinal(), null, false, additionalFilter, searchText));
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(final String searchText) {
        // Example: empty text gives the template plus GROUP_BY; the text "web" also adds the
        // lower(aws.name) filter, and the caller binds the value of :searchText.
        return REPLICA_TEMPLATE + (!StringUtils.isEmpty(searchText) ? REPLICA_WHERE : "") + GROUP_BY;
    }
}
