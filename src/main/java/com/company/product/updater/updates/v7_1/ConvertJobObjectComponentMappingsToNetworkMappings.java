/*
 * Converts jobs' NIC-to-network component mappings into network-to-network mappings. For each job
 * of type 0 with hvtype 0 or 2, it reads the component mappings of the job's objects, keeps those
 * from a NIC VID to a network VID, looks up the network the NIC sits on, and finds or inserts a
 * networkmappings row for that source and target. The job's options are then put in network
 * mapping mode and linked to those mappings, the handled component mappings are deleted, and
 * legacy network rows in jobsourcelutotargets are removed. Mappings created in the run are shared
 * across jobs through globalNetworkMappingList.
 */
package com.company.product.updater.updates.v7_1;

import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.company.product.utils.DatetimeUtils;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.lang3.StringUtils;

/**
 * Task that converts job object component mappings(NIC->network) to network mappings. It also removes legacy job
 * network mappings.
 */
public class ConvertJobObjectComponentMappingsToNetworkMappings extends AbstractCustomTaskChange {

  // VID type prefixes
  private static final String HYPERV_NIC           = "HYPERV_NIC";

  private static final String HYPERV_NETWORK       = "HYPERV_NETWORK";

  private static final String VMWARE_VNIC          = "VMWARE_VNIC";

  private static final String VMWARE_NETWORK       = "VMWARE_NETWORK";

  /**
   * Used only to build the VID stored in joboptionsnetworkmappings from a created mapping's id.
   */
  private static final String NETWORK_MAPPING      = "NETWORK_MAPPING";

  /**
   * Mappings inserted during this run, shared by all jobs so a later job with the same source and
   * target network reuses the row; it is null until processComponentMappings resets it to an empty
   * list.
   */
  private List<CreatedNetworkMapping> globalNetworkMappingList;

  @Override
  public void execute(Database database) throws CustomChangeException {
    try {
      Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
      // With no matching jobs nothing is changed, not even the legacy rows in
      // jobsourcelutotargets, since that delete runs inside the per-job loop.
      List<FoundJob> candidates = findJobs(conn);
      if (candidates.isEmpty()) {
        // nothing to process
        return;
      }

      processComponentMappings(conn, candidates);
    } catch (Exception e) {
      throw new CustomChangeException(e);
    }
  }

  /**
   * Returns the id and options id of each job with type 0 and hvtype 0 or 2, or an empty list when
   * none match.
   */
  private List<FoundJob> findJobs(Connection conn) throws SQLException {
    List<FoundJob> jobs = new ArrayList<>();

    // find type 0 jobs with hypervisor type 0 or 2
    CallableStatement call = conn.prepareCall("select id, joboptionsid from jobs where type=0 and hvtype in (0, 2)");
    if (call.execute() && call.getResultSet() != null) {
      ResultSet rs = call.getResultSet();
      while (rs.next()) {
        long jobId = rs.getLong(1);
        long jobOptionsId = rs.getLong(2);
        jobs.add(new FoundJob(jobId, jobOptionsId));
      }
    }

    call.close();

    return jobs;
  }

  private void processComponentMappings(Connection conn, List<FoundJob> jobs) throws SQLException {
    globalNetworkMappingList = new ArrayList<>();

    // process component mapping(NICs) & convert to network mapping list (network-network)
    for (FoundJob job : jobs) {
      // Keyed by source network VID, so within one job only the first mapping seen for a source
      // network is kept; a later NIC on the same network with another target gets no mapping of
      // its own.
      Map<String, CreatedNetworkMapping> sourceNetworkToNetworkMappingVidSet = new HashMap<>();
      List<Long> cmIdToRemoveList = new ArrayList<>();

      List<Long> jobObjectIds = collectJobObjectIds(conn, job.getId());
      // A job without job objects skips the query, since the IN list would be empty.
      if (!jobObjectIds.isEmpty()) {
        CallableStatement callCm = conn.prepareCall("select id, sourcevid, targetvid from jobobjectcomponentmappings where jobobjectid in (" + StringUtils.join(jobObjectIds, ",") + ")");
        if (callCm.execute() && callCm.getResultSet() != null) {
          ResultSet rs = callCm.getResultSet();
          while (rs.next()) {
            long cmId = rs.getLong(1);
            String sourceNicVid = rs.getString(2);
            String targetNetworkVid = rs.getString(3);

            // Both VIDs must pass isValidVid and carry a NIC or network prefix; rows that fail
            // stay in the table untouched.
            if (!isNic(sourceNicVid) || !isNetwork(targetNetworkVid)) {
              // not a NIC-to-network mapping. skip it
              continue;
            }

            // detect source network
            String sourceNetworkVid = detectNicNetworkVid(conn, sourceNicVid);

            CreatedNetworkMapping nm = null;
            if (sourceNetworkVid == null) {
              log("no source network found, cannot create/find a mapping for source NIC: " + sourceNicVid + ", target network: " + targetNetworkVid);
            } else {
              if (sourceNetworkToNetworkMappingVidSet.containsKey(sourceNetworkVid)) {
                // skip. nothing to do.
              } else {
                nm = resolveNetworkMapping(conn, sourceNetworkVid, targetNetworkVid);
              }
            }

            // The id is queued for deletion below even when nm stays null, so NIC mappings whose
            // source network or mapping id could not be found are deleted too.
            if (nm != null)
              sourceNetworkToNetworkMappingVidSet.put(nm.getSourceVid(), nm);

            /*
             * remove the source NIC-target network mapping which indicates that mapping is converted successfully or
             * already is created before
             */
            cmIdToRemoveList.add(cmId);
          }
        }
        callCm.close();
      }

      // add mapping entries into DB
      if (!sourceNetworkToNetworkMappingVidSet.isEmpty()) {
        // enable network mapping mode
        try (PreparedStatement stmt = conn.prepareStatement("update joboptions set networkmappingmode=1 where id=" + wrapValue(job.getJobOptionsId()))) {
          // The mode flag is set only for jobs that ended up with at least one mapping.
          stmt.executeUpdate();
        }

        // add the mappings
        for (CreatedNetworkMapping nm : sourceNetworkToNetworkMappingVidSet.values()) {
          // Each mapping is linked by a NETWORK_MAPPING VID built from its generated id; a mapping
          // reused from another job gets its own link row for this job's options.
          try (PreparedStatement stmt = conn.prepareStatement(MessageFormat.format("insert into joboptionsnetworkmappings (joboptionsid, networkmappingvid) values({0}, {1})", wrapValue(job.getJobOptionsId()), wrapValue(InventoryTypeService.toVid(NETWORK_MAPPING, nm.getId()))))) {
            stmt.executeUpdate();
          }
        }
      }

      // remove processed component mappings
      if (!cmIdToRemoveList.isEmpty()) {
        // All queued ids go in one delete, and they come only from this job's component mappings.
        CallableStatement call = conn.prepareCall("delete from jobobjectcomponentmappings where id in (" + StringUtils.join(cmIdToRemoveList, ",") + ")");
        call.executeUpdate();
        call.close();
      }

      // remove job legacy mappings
      CallableStatement callDelete = conn.prepareCall("delete from jobsourcelutotargets where targetvid like 'VMWARE_NETWORK%' or targetvid like 'HYPERV_NETWORK%'");
      // The delete has no job filter, so it removes every legacy row whose target VID starts with
      // either network prefix; later jobs find nothing left to delete.
      callDelete.executeUpdate();
      callDelete.close();
    }
  }

  /**
   * Returns a mapping created earlier in this run with the same source and target, else inserts
   * one with targetnetworktype 0 and added and updated both set to the current time in
   * milliseconds, reading back the generated key. Returns null when no key or a key of 0 comes
   * back, and then nothing is recorded.
   */
  private CreatedNetworkMapping resolveNetworkMapping(Connection conn, String sourceNetworkVid, String targetNetworkVid) throws SQLException {
    // check if the vids are Hyper-V type or not
    int hvType = sourceNetworkVid.startsWith(VMWARE_NETWORK) ? 0 : 2;

    // Only this run's list is searched; rows already present in networkmappings are not read.
    CreatedNetworkMapping nm = findExistingNetworkMapping(sourceNetworkVid, targetNetworkVid);
    if (nm == null) {
      // mapping doesn't exist, create it
      PreparedStatement call = conn.prepareStatement(MessageFormat.format("insert into networkmappings (hvtype, targetnetworktype, sourcenetworkvid, targetnetworkvid, added, updated) values({0}, 0, {1}, {2}, {3}, {3})", hvType, wrapValue(sourceNetworkVid), wrapValue(targetNetworkVid), String.valueOf(DatetimeUtils.getCurrentDatetime().getMillis())), Statement.RETURN_GENERATED_KEYS);
      call.executeUpdate();
      ResultSet rs = call.getGeneratedKeys();
      Long networkMappingId = null;
      if (rs.next()) {
        networkMappingId = rs.getLong(1);
        if (networkMappingId == 0)
          networkMappingId = null;
      }
      call.close();

      if (networkMappingId != null) {
        nm = new CreatedNetworkMapping(networkMappingId, sourceNetworkVid, targetNetworkVid);
        // Recorded globally so later jobs reuse it through findExistingNetworkMapping.
        globalNetworkMappingList.add(nm);
      }
    }
    return nm;
  }

  private String detectNicNetworkVid(Connection conn, String nicVid) throws SQLException {
    // getTwo of the parsed VID supplies the NIC id used to look up the NIC row.
    Long sourceNicId = InventoryTypeService.fromVid(nicVid).getTwo();

    String networkVid = null;

    // The prefix picks the NIC table and network type; isNic already limits the caller to these
    // two prefixes, and any other prefix returns null.
    if (nicVid.startsWith(HYPERV_NIC)) {
      // find network of that NIC
      networkVid = resolveNetworkVidFromNic(conn, "hyperv_virtualnics", HYPERV_NETWORK, sourceNicId);
    } else if (nicVid.startsWith(VMWARE_VNIC)) {
      // find network of that NIC
      networkVid = resolveNetworkVidFromNic(conn, "vmware_virtualnicks", VMWARE_NETWORK, sourceNicId);
    } else {
      log("unsupported source NIC VID: " + sourceNicId);
    }
    return networkVid;
  }

  /**
   * Linear search that returns the first entry whose source and target VIDs both match exactly, or
   * null.
   */
  private CreatedNetworkMapping findExistingNetworkMapping(String sourceNetworkVid, String targetNetworkVid) {
    CreatedNetworkMapping result = null;

    // search in previous added network mappings
    for (CreatedNetworkMapping networkMapping : globalNetworkMappingList) {
      if (networkMapping.getSourceVid().equals(sourceNetworkVid) && networkMapping.getTargetVid().equals(targetNetworkVid)) {
        // found one
        result = networkMapping;
        break;
      }
    }

    return result;
  }

  /**
   * Ids of all job objects of the given job; empty when it has none.
   */
  private List<Long> collectJobObjectIds(Connection conn, long jobId) throws SQLException {
    List<Long> jobObjectIdList = new ArrayList<>();

    CallableStatement call = conn.prepareCall("select id from jobobjects where jobid=" + wrapValue(jobId));
    if (call.execute() && call.getResultSet() != null) {
      ResultSet rs = call.getResultSet();
      while (rs.next()) {
        long jobObjectId = rs.getLong(1);
        jobObjectIdList.add(jobObjectId);
      }
    }
    call.close();

    return jobObjectIdList;
  }

  /**
   * Reads the first matching row's networkid and builds a VID of the given network type. Returns
   * null when the NIC row is missing or networkid is 0, which getLong also returns for a NULL
   * column.
   */
  private String resolveNetworkVidFromNic(Connection conn, String nicTable, String networkType, Long nicId) throws SQLException {
    String sourceNetworkVid = null;

    CallableStatement call = conn.prepareCall("select networkid from " + nicTable + " where id=" + wrapValue(nicId));
    if (call.execute() && call.getResultSet() != null) {
      ResultSet rs = call.getResultSet();
      if (rs.next()) {
        long networkId = rs.getLong(1);
        if (networkId != 0) {
          sourceNetworkVid = InventoryTypeService.toVid(networkType, networkId);
        }
      }
    }
    call.close();

    return sourceNetworkVid;
  }

  private boolean isNetwork(String vid) {
    return isValidVid(vid) && (vid.startsWith(HYPERV_NETWORK) || vid.startsWith(VMWARE_NETWORK));
  }

  private boolean isNic(String vid) {
    return isValidVid(vid) && (vid.startsWith(HYPERV_NIC) || vid.startsWith(VMWARE_VNIC));
  }

  private boolean isValidVid(String vid) {
    // A VID counts as valid only when it is non-null, non-empty and contains a hyphen; callers
    // check the prefix.
    return vid != null && !vid.isEmpty() && vid.contains("-");
  }

  /**
   * Simple wrapper on seen job
   */
  private static final class FoundJob {
    private long id;
    /**
     * Id of the joboptions row that receives the mode flag and the link rows.
     */
    private long jobOptionsId;

    public FoundJob(long jobId, long jobOptionsId) {
      this.id = jobId;
      this.jobOptionsId = jobOptionsId;
    }

    public long getId() {
      return id;
    }

    public long getJobOptionsId() {
      return jobOptionsId;
    }
  }

  /**
   * Simple wrapper on created network mapping
   */
  private static final class CreatedNetworkMapping {
    /**
     * Generated networkmappings id; it is never null or 0 here, since resolveNetworkMapping builds
     * an instance only for a real key.
     */
    private Long   id;
    private String sourceVid;
    private String targetVid;

    public CreatedNetworkMapping(Long id, String sourceVid, String targetVid) {
      this.id = id;
      this.sourceVid = sourceVid;
      this.targetVid = targetVid;
    }

    public Long getId() {
      return id;
    }

    public String getSourceVid() {
      return sourceVid;
    }

    public String getTargetVid() {
      return targetVid;
    }
  }
}
