/*
 * Supplies the job and group part of the global search as one UNION ALL of two subqueries with the
 * same column layout. Jobs carry their type ordinal as text in subType, and groups carry an empty
 * subType and the ordinal of the no-hypervisor type as hvType. Only jobs are filtered by
 * :jobTypes, so setExtraParameter must run before the query executes, whether or not search text
 * is given. When results are read, convertSubType turns the numeric subType back into a Job.TYPE
 * name.
 */
package com.company.product.services.globalsearch.mining.jobgroup;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.query.Query;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchJobGroupMiningIntegration implements GlobalSearchDataMining {

  // @formatter:off
  private static final String FROM_JOB = "("+ 
      "SELECT "+ 
          "o.id AS id, "+ 
          "CAST(o.name AS VARCHAR) AS name, "+ 
          "'" + GlobalSearchConstants.CATEGORY.JOB_GROUP.toString() + "' AS category, " + 
          "CAST(o.hvType AS VARCHAR) AS hvType, "+ 
          "'' AS uuid, "+ 
          "'" + ApiConstants.TYPE.JOB.toString() + "' AS type, "+ 
          "CAST(to_char(o.type, 'FM999999999999999999') AS VARCHAR) AS subType, "+ 
          "'' AS specificInfo " +
    "FROM Jobs AS o  "; // @formatter:on

  // @formatter:off
  private static final String FROM_GROUP = "("+ 
      "SELECT "+ 
          "o.id AS id, "+ 
          "o.name AS name, "+ 
          "'" + GlobalSearchConstants.CATEGORY.JOB_GROUP.toString() + "' AS category, " + 
          "'" + CommonConstants.HvType.NONE.ordinal() + "' AS hvType, "+ 
          "'' AS uuid, "+ 
          "'" + ApiConstants.TYPE.GROUP.toString() + "' AS type, "+ 
          "'' AS subType, " +
          "'' AS specificInfo " +
      "FROM Groups AS o  "; // @formatter:on

  /**
   * The jobTypes test sits in both OR branches so that neither name pattern can return a job
   * outside the requested types.
   */
  private static final String WHERE_JOB = " WHERE "+ 
  "("+ 
      "   (lower(o.name) LIKE :searchText AND o.type IN (:jobTypes))"+ 
      "    OR (lower(o.name) LIKE :escapedSearchText ESCAPE '\\' AND o.type IN (:jobTypes))"+ 
  ")";

  /**
   * Groups have no type column to test, so only the name patterns apply.
   */
  private static final String WHERE_GROUP = " WHERE "+ 
    "("+ 
    "   lower(o.name) LIKE :searchText "+ 
    "   OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\'"+ 
    ")";

  @Override
  public String buildQuery(String searchText) {
    // Even with empty text the job half still needs :jobTypes, while the group half is left
    // unfiltered.
    return StringUtils.isEmpty(searchText)
        ? FROM_JOB + " WHERE (o.type in (:jobTypes)) ) " + " UNION ALL " + FROM_GROUP + " ) "
        : FROM_JOB + WHERE_JOB + " ) " + " UNION ALL " + FROM_GROUP + WHERE_GROUP + " ) ";
  }

  /**
   * The subType text comes from to_char with an FM mask, so it has no padding: for example "3"
   * parses to 3 and yields the name of Job.TYPE.values()[3].
   */
  @Override
  public String convertSubType(Object type) {
    String result = "";
    try {
      // get job type ordinal:
      int i = Integer.parseInt((String) type);
      return Job.TYPE.values()[i].toString();
    } catch (NumberFormatException e) {
      // A group's subType is '', which fails to parse and so maps to an empty string here.
      return result;
    }
  }

  @Override
  public void setExtraParameter(GetGlobalDataItemRequest request, Query query) {
    List<Job.TYPE> jobTypes = request.getJobTypes();

    if (CollectionUtils.isNotEmpty(jobTypes)) {
      // The query compares o.type with these integers, so the stored job type must equal the Java
      // ordinal of Job.TYPE.
      List<Integer> params = jobTypes.stream().map(type -> type.ordinal()).collect(Collectors.toList());
      query.setParameterList("jobTypes", params);
    } else {
      // An IN list cannot be empty, so -1 is bound instead; no Job.TYPE ordinal is -1, so no job
      // matches and only groups are returned.
      query.setParameterList("jobTypes", Arrays.asList(-1));
    }
  }
}
