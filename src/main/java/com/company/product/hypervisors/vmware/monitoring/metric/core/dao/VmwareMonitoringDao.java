/*
 * Reads VMware inventory tables (virtual machines, hosts, datastores and datacenters) with native
 * SQL through the Spring-bound Hibernate session, and turns the raw rows into monitoring and alert
 * DTOs, id lists, names, counts or a flag. Each method is transactional on its own, so a call
 * either joins the caller's transaction or opens one before getCurrentSession is used. Rows come
 * back as untyped Object arrays whose indexes follow the SELECT column order, so any change to a
 * column list must be matched in the mapping loop below it. The three delete methods remove one
 * capped batch per call, so a caller that wants a table emptied has to call again until the result
 * falls below the cap.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.dao;

import com.company.product.api.services.monitoring.alert.dto.AlertContainerDto;
import com.company.product.api.services.monitoring.alert.dto.AlertObjectDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.model.Hierarchical;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class VmwareMonitoringDao {
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Upper bound on rows removed by one delete call. A result equal to this value means rows may
     * remain, while a smaller result means the table held fewer rows than the cap when the
     * statement ran.
     */
    private static final int MAX_DELETE_ROWS_PER_RUN = 1000;

    /**
     * Returns only the listed VMs whose condition is not NOT_FOUND, in database order rather than
     * the order of ids. Ids with no row, or whose row is NOT_FOUND, are left out of the result.
     * The condition column is compared with the enum ordinal, so reordering CONDITION constants
     * changes which rows match.
     */
    @Transactional
    public List<MonitoringObjectDto> getMonitoringVmInfos(@NN List<Long> ids) {
        String sQuery = "Select m.id, m.name, m.morId, m.powerState from vmware_VirtualMachines m " +
                "where m.id in (:ids) and m.condition != :cond ";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession()
                .createSQLQuery(sQuery)
                .setParameterList("ids", ids)
                .setParameter("cond", Hierarchical.CONDITION.NOT_FOUND.ordinal());
        final List dataList = nativeQuery.list();
        List<MonitoringObjectDto> list = new ArrayList<>(dataList.size());
        for(int i = 0; i < dataList.size(); i++) {
            MonitoringObjectDto dto = new MonitoringObjectDto();
            final Object o = dataList.get(i);
            final Object[] chunk = (Object[]) o;
            // Each value goes through toString and is parsed again, so the mapping works whatever
            // numeric type the driver returns. The power state column holds a POWER_STATE ordinal:
            // for example, 1 selects values()[1], and a value outside the enum range throws
            // ArrayIndexOutOfBoundsException.
            dto.setId(Long.valueOf(chunk[0].toString()))
                    .setName(chunk[1].toString())
                    .setMorId(chunk[2].toString())
                    .setPowerState(MonitoringObjectDto.POWER_STATE.values()[Integer.valueOf(chunk[3].toString())]);
            list.add(dto);
        }
        return list;
    }

    /**
     * Works like the VM lookup but selects no power state column, so each chunk has three entries:
     * id, name and morId.
     */
    @Transactional
    public List<MonitoringObjectDto> getMonitoringDatastoreInfos(@NN List<Long> ids) {
        String sQuery = "Select d.id, d.name, d.morId from vmware_Datastores d " +
                "where d.id in (:ids) and d.condition != :cond ";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession()
                .createSQLQuery(sQuery)
                .setParameterList("ids", ids)
                .setParameter("cond", Hierarchical.CONDITION.NOT_FOUND.ordinal());
        final List dataList = nativeQuery.list();
        List<MonitoringObjectDto> list = new ArrayList<>(dataList.size());
        for(int i = 0; i < dataList.size(); i++) {
            MonitoringObjectDto dto = new MonitoringObjectDto();
            final Object o = dataList.get(i);
            final Object[] chunk = (Object[]) o;
            dto.setId(Long.valueOf(chunk[0].toString()))
                    .setName(chunk[1].toString())
                    .setMorId(chunk[2].toString());
            list.add(dto);
        }
        return list;
    }

    /**
     * Applies the same NOT_FOUND filter as the VM and datastore lookups, but to hosts, and builds
     * container DTOs instead of object DTOs.
     */
    @Transactional
    public List<MonitoringContainerDto> getMonitoringHostInfos(@NN List<Long> ids) {
        String sQuery = "Select h.id, h.name, h.morId from vmware_Hosts h " +
                "where h.id in (:ids) and h.condition != :cond ";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession()
                .createSQLQuery(sQuery)
                .setParameterList("ids", ids)
                .setParameter("cond", Hierarchical.CONDITION.NOT_FOUND.ordinal());
        final List dataList = nativeQuery.list();
        List<MonitoringContainerDto> list = new ArrayList<>(dataList.size());
        for(int i = 0; i < dataList.size(); i++) {
            MonitoringContainerDto dto = new MonitoringContainerDto();
            final Object o = dataList.get(i);
            final Object[] chunk = (Object[]) o;
            dto.setId(Long.valueOf(chunk[0].toString()))
                    .setName(chunk[1].toString())
                    .setMorId(chunk[2].toString());
            list.add(dto);
        }
        return list;
    }

    /**
     * Checks whether the datacenter of the specified datastore has a virtual center defined.
     *
     * @param id Datastore ID
     * @return true, when Datacenter has the virtualCenterID defined
     */
    @Transactional
    public boolean isExistVirtualCenter(@NN Long id) {
        // Because the WHERE clause tests ds.ID, rows with no matching datastore are dropped, so
        // the left join acts as an inner join. COUNT always yields exactly one row, so
        // uniqueResult is never null, and an unknown datastore id gives 0 and therefore false.
        String sQuery = "select count(dc.VIRTUALCENTERID) from VMWARE_DATACENTERS dc " +
                "left join VMWARE_DATASTORES ds on ds.DATACENTERID = dc.ID " +
                "where ds.ID = :id and dc.VIRTUALCENTERID is not null;";
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery).setParameter("id", id);
        return ((Number) nativeQuery.uniqueResult()).intValue() > 0;
    }

    /**
     * Removes at most MAX_DELETE_ROWS_PER_RUN rows and returns how many were deleted, giving 0
     * once the table is empty.
     */
    @Transactional
    public int deleteAllMonitoringExcludedVids() {
        Session session = sessionFactory.getCurrentSession();
        // The inner select chooses up to the cap of ids with no ORDER BY, so which rows go in a
        // given batch is not defined. The outer delete then removes exactly those ids.
        String deleteQuery = "delete from vmware_monitoringexcludedvid " +
                "where id in (select id from vmware_monitoringexcludedvid " +
                "where 1=1 limit :maxDeleteRowsPerRun)";
        Query query = session.createSQLQuery(deleteQuery)
                .setParameter("maxDeleteRowsPerRun", MAX_DELETE_ROWS_PER_RUN);
        int result = query.executeUpdate();
        // A native bulk delete bypasses the persistence context. Flushing first writes any pending
        // changes, and clearing afterwards detaches loaded entities so none of them stands for a
        // row that was just deleted.
        session.flush();
        session.clear();
        return result;
    }

    /**
     * Uses the same capped batch delete, flush and clear as the excluded-vid delete, but on the
     * monitoring objects table.
     */
    @Transactional
    public int deleteAllMonitoringObjects() {
        Session session = sessionFactory.getCurrentSession();
        String deleteQuery = "delete from vmware_monitoringobjects " +
                "where id in (select id from vmware_monitoringobjects " +
                "where 1=1 limit :maxDeleteRowsPerRun)";
        Query query = session.createSQLQuery(deleteQuery)
                .setParameter("maxDeleteRowsPerRun", MAX_DELETE_ROWS_PER_RUN);
        int result = query.executeUpdate();
        session.flush();
        session.clear();
        return result;
    }

    /**
     * Uses the same capped batch delete, flush and clear, but on the monitoring containers table.
     */
    @Transactional
    public int deleteAllMonitoringContainers() {
        Session session = sessionFactory.getCurrentSession();
        String deleteQuery = "delete from vmware_monitoringcontainers " +
                "where id in (select id from vmware_monitoringcontainers " +
                "where 1=1 limit :maxDeleteRowsPerRun)";
        Query query = session.createSQLQuery(deleteQuery)
                .setParameter("maxDeleteRowsPerRun", MAX_DELETE_ROWS_PER_RUN);
        int result = query.executeUpdate();
        session.flush();
        session.clear();
        return result;
    }

    /**
     * name is bound as a LIKE pattern, so any wildcards must come from the caller. An empty ids
     * list removes the id restriction and searches every host. No condition filter is applied, so
     * NOT_FOUND hosts can match.
     */
    @Transactional
    public List<Long> filterHostIdsByName(@NN List<Long> ids, @NN String name) {
        String sQuery = "Select h.id from vmware_Hosts h " +
                "where h.name like :name ";
        if (!ids.isEmpty()) {
            sQuery = sQuery + "and h.id in (:ids)";
        }

        NativeQuery nativeQuery = sessionFactory.getCurrentSession()
                .createSQLQuery(sQuery)
                .setParameter("name", name);
        // The id clause is appended and its parameter is bound under the same isEmpty test. If the
        // two tests went out of step, the query would have an unbound or an unknown parameter.
        if (!ids.isEmpty()) {
            nativeQuery.setParameterList("ids", ids);
        }
        final List dataList = nativeQuery.list();
        List<Long> list = new ArrayList<>(dataList.size());
        for(Object obj : dataList) {
            // The driver may return the id as any Number subtype, and longValue converts each one
            // to a Long.
            list.add(((Number)obj).longValue());
        }
        return list;
    }

    /**
     * Works like the host filter but on virtual machines, and here name is marked nullable. Under
     * standard SQL null semantics, LIKE against a null pattern is never true, so a null name
     * returns no ids.
     */
    @Transactional
    public List<Long> filterVmIdsByName(@NN List<Long> ids, @N String name) {
        String sQuery = "Select m.id from vmware_VirtualMachines m " +
                "where m.name like :name ";
        if (!ids.isEmpty()) {
            sQuery = sQuery + "and m.id in (:ids)";
        }

        NativeQuery nativeQuery = sessionFactory.getCurrentSession()
                .createSQLQuery(sQuery)
                .setParameter("name", name);
        if (!ids.isEmpty()) {
            nativeQuery.setParameterList("ids", ids);
        }
        final List dataList = nativeQuery.list();
        List<Long> list = new ArrayList<>(dataList.size());
        for(Object obj : dataList) {
            list.add(((Number)obj).longValue());
        }
        return list;
    }

    /**
     * Works like the host filter but on datastores: an empty ids list searches the whole table.
     */
    @Transactional
    public List<Long> filterDatastoreIdsByName(@NN List<Long> ids, @NN String name) {
        String sQuery = "Select ds.id from vmware_Datastores ds " +
                "where ds.name like :name ";
        if (!ids.isEmpty()) {
            sQuery = sQuery + "and ds.id in (:ids)";
        }

        NativeQuery nativeQuery = sessionFactory.getCurrentSession()
                .createSQLQuery(sQuery)
                .setParameter("name", name);
        if (!ids.isEmpty()) {
            nativeQuery.setParameterList("ids", ids);
        }
        final List dataList = nativeQuery.list();
        List<Long> list = new ArrayList<>(dataList.size());
        for(Object obj : dataList) {
            list.add(((Number)obj).longValue());
        }
        return list;
    }


    /* ALERT TEMPLATES */

    @Transactional
    public List<AlertContainerDto> getAlertTemplateHostInfos(@NN List<Long> ids) {
        // Unlike the monitoring lookups, this query has no condition filter, so hosts marked
        // NOT_FOUND are still returned.
        String sQuery = "Select d.id, d.morId from vmware_Hosts d " +
                "where d.id in (:ids)";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession()
                .createSQLQuery(sQuery)
                .setParameterList("ids", ids);
        final List dataList = nativeQuery.list();
        List<AlertContainerDto> list = new ArrayList<>(dataList.size());
        for(int i = 0; i < dataList.size(); i++) {
            AlertContainerDto dto = new AlertContainerDto();
            final Object o = dataList.get(i);
            final Object[] chunk = (Object[]) o;
            dto.setId(Long.valueOf(chunk[0].toString()))
                    .setMorId(chunk[1].toString());
            list.add(dto);
        }
        return list;
    }

    /**
     * IS FALSE is not true for a null isTemplate, so VMs with a null flag are excluded together
     * with templates.
     */
    @Transactional
    public List<AlertObjectDto> getAlertTemplateVmInfos(@NN List<Long> ids) {
        String sQuery = "Select vm.id, vm.morId from vmware_VirtualMachines vm " +
                "where vm.id in (:ids) and vm.isTemplate is FALSE";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession()
                .createSQLQuery(sQuery)
                .setParameterList("ids", ids);
        final List dataList = nativeQuery.list();
        List<AlertObjectDto> list = new ArrayList<>(dataList.size());
        for(int i = 0; i < dataList.size(); i++) {
            AlertObjectDto dto = new AlertObjectDto();
            final Object o = dataList.get(i);
            final Object[] chunk = (Object[]) o;
            dto.setId(Long.valueOf(chunk[0].toString()))
                    .setMorId(chunk[1].toString());
            list.add(dto);
        }
        return list;
    }

    /**
     * Datastores are returned with no condition or template filter, and each row maps to an id and
     * a morId.
     */
    @Transactional
    public List<AlertObjectDto> getAlertTemplateDatastoreInfos(@NN List<Long> ids) {
        String sQuery = "Select ds.id, ds.morId from vmware_Datastores ds " +
                "where ds.id in (:ids)";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession()
                .createSQLQuery(sQuery)
                .setParameterList("ids", ids);
        final List dataList = nativeQuery.list();
        List<AlertObjectDto> list = new ArrayList<>(dataList.size());
        for(int i = 0; i < dataList.size(); i++) {
            AlertObjectDto dto = new AlertObjectDto();
            final Object o = dataList.get(i);
            final Object[] chunk = (Object[]) o;
            dto.setId(Long.valueOf(chunk[0].toString()))
               .setMorId(chunk[1].toString());
            list.add(dto);
        }
        return list;
    }

    /**
     * The result follows the order of ids, not database order, and is built by scanning every row
     * once for each requested id. For example, ids [7, 3] with rows (3, "b") and (7, "a") give
     * ["a", "b"]. An id with no row adds nothing, so later names move up a position, and a
     * repeated id adds its name again.
     */
    @Transactional
    public List<String> getVmNames(@NN List<Long> ids) {
        String sQuery = "Select m.id, m.name from vmware_VirtualMachines m " +
                "where m.id in (:ids)";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession()
                .createSQLQuery(sQuery)
                .setParameterList("ids", ids);
        final List dataList = nativeQuery.list();
        List<String> list = new ArrayList<>(dataList.size());
        // must return ordered list
        for (Long id : ids) {
            for(int i = 0; i < dataList.size(); i++) {
                final Object o = dataList.get(i);
                final Object[] chunk = (Object[]) o;
                // id is unboxed for the == comparison, so this compares numeric values rather than
                // Long references.
                if (((Number)chunk[0]).longValue() == id)
                    list.add(chunk[1].toString());
            }
        }
        return list;
    }

    /**
     * Returns host names with the same ordering rules as getVmNames: they follow the order of ids,
     * ids with no row are skipped, and repeated ids repeat their name.
     */
    @Transactional
    public List<String> getHostNames(@NN List<Long> ids) {
        String sQuery = "Select m.id, m.name from vmware_Hosts m " +
                "where m.id in (:ids)";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession()
                .createSQLQuery(sQuery)
                .setParameterList("ids", ids);
        final List dataList = nativeQuery.list();
        List<String> list = new ArrayList<>(dataList.size());
        // must return ordered list
        for (Long id : ids) {
            for(int i = 0; i < dataList.size(); i++) {
                final Object o = dataList.get(i);
                final Object[] chunk = (Object[]) o;
                if (((Number)chunk[0]).longValue() == id)
                    list.add(chunk[1].toString());
            }
        }
        return list;
    }


    /* METRICS */
    @Transactional
    public int getExistedMonitoringVmCount(@NN List<Long> ids) {
        // IN matches each row at most once, so duplicate ids are counted once. For example, ids
        // [1, 1, 2] with both rows present give 2, not 3. Rows are counted whatever their
        // condition or template flag.
        String sQuery = "Select count(m.id) from vmware_VirtualMachines m " +
                "where m.id in (:ids)";
        NativeQuery nativeQuery = sessionFactory.getCurrentSession()
                .createSQLQuery(sQuery)
                .setParameterList("ids", ids);
        return ((Number)nativeQuery.uniqueResult()).intValue();
    }
}
