/*
 * Runs HQL queries over backup objects and their savepoints through the current session of the
 * injected SessionFactory, so every call needs a session already bound to the current context. The
 * methods return counts, id lists, a self-backup flag, and each object's consumed size in KB.
 * Count queries turn an empty result into zero. countVmTypes merges two private counts taken over
 * the same vid list. getBackupObjectConsumedKb joins each object's repository and stats, then maps
 * the rows back to the caller's id order. The methods share no state apart from the session
 * factory.
 */
package com.company.product.services.backup.object;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.call.CountVmTypesResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.hibernate.DaoUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class BackupObjectDao {

    @Autowired
    protected SessionFactory sessionFactory;


    /**
     * Counts BackupObject rows whose hvType equals the argument. The query is marked read-only and
     * cacheable, so when Hibernate's query cache is enabled, repeated calls with the same type can
     * be answered from that cache.
     */
    public long getCountByHvType(CommonConstants.HvType hvType) {
        Query query = sessionFactory.getCurrentSession().createQuery("" +
                "SELECT COUNT(*) " +
                "FROM BackupObject bo " +
                "WHERE bo.hvType = :hvType")
                .setParameter("hvType", hvType)
                .setReadOnly(true)
                .setCacheable(true);

        List<Long> result = query.list();
        // COUNT(*) yields a single row, and the empty check guards the unboxing by falling back to
        // 0.
        return result.isEmpty() ? 0 : result.get(0);
    }


    /**
     * Находит id всех BackupObject, ссылающихся на данное хранилище
     *
     * @param br хранилище
     * @return список id найденных объектов резервного копирования
     */
    public List<Long> getBackupObjectIds(BackupRepository br) {
        // The repository entity is bound directly as the parameter, so Hibernate compares by its
        // identifier.
        Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM BackupObject WHERE repository = :br")
                .setParameter("br", br);

        return query.list();
    }


    /**
     * Находит id всех BackupObject, в данном хранилище, с указанным состоянием.
     *
     * @param br        хранилище
     * @param condition состояние
     * @return список id найденных объектов резервного копирования
     */
    public List<Long> getBackupObjectIds(BackupRepository br, Hierarchical.CONDITION condition) {
        // A null condition matches nothing, because SQL equality with NULL is never true.
        Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM BackupObject WHERE repository = :br  AND condition = :condition")
                .setParameter("br", br).setParameter("condition", condition);

        return query.list();
    }


    /**
     * Возвращает количество точек резервного копирования с указанным статусом.
     *
     * @param boId       бэкап объект
     * @param checkState статус
     * @return количество точек отвечающий параметрам
     */
    public int getSavepointCountByState(Long boId, Savepoint.CHECK_STATE checkState) {
        // backupObjectSavepointId holds the id of the backup object that owns each savepoint.
        Query query = sessionFactory.getCurrentSession().createQuery("" +
                "SELECT COUNT(*) " +
                "FROM Savepoint " +
                "WHERE backupObjectSavepointId = :boId AND checkState = :checkState")
                .setParameter("boId", boId)
                .setParameter("checkState", checkState);
        List<Long> list = query.list();
        // intValue narrows the Long count to an int.
        return list.isEmpty() ? 0 : list.get(0).intValue();
    }


    /**
     * Возвращает id точек резервного копирования, которые ссылаются на пул бэкап объектов и статус которых равен checkState.
     *
     * @param boIdList   пул бэкап объектов
     * @param checkState статус
     * @return список id savepoint удовлетворяющий списку id бэкап объектов и статусу
     */
    public List<Long> getSavepointIdsByState(List<Long> boIdList, Savepoint.CHECK_STATE checkState) {
        // Hibernate expands the list parameter into one placeholder per element of boIdList.
        Query query = sessionFactory.getCurrentSession().createQuery("" +
                "SELECT id " +
                "FROM Savepoint " +
                "WHERE backupObjectSavepointId IN (:boIdList) AND checkState = :checkState")
                .setParameter("boIdList", boIdList)
                .setParameter("checkState", checkState);

        return query.list();
    }


    /**
     * Returns the backup object ids that have savepoints in any of the given states. There is no
     * DISTINCT, so an id repeats once per matching savepoint: for ids [1, 2], where object 1 has
     * two matching savepoints and object 2 has none, the result is [1, 1].
     */
    public List<Long> getBackupObjectIdsBySavepointStates(List<Long> boIdList, List<Savepoint.CHECK_STATE> checkStates) {
        Query query = sessionFactory.getCurrentSession().createQuery("" +
                "SELECT backupObjectSavepointId " +
                "FROM Savepoint " +
                "WHERE backupObjectSavepointId IN (:boIdList) AND checkState IN :checkStates")
                .setParameter("boIdList", boIdList)
                .setParameter("checkStates", checkStates);

        return query.list();
    }


    /**
     * The VM count is passed first and the template count second; each helper converts the vids to
     * ids separately.
     */
    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        return new CountVmTypesResponse(
                getVmCount(vidList),
                getVmTemplateCount(vidList)
        );
    }


    /**
     * Counts only objects whose isVmTemplate flag is explicitly true.
     */
    private int getVmTemplateCount(List<String> vidList) {
        Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM BackupObject bo WHERE bo.isVmTemplate = true AND bo.id IN (:idList)")
                .setParameter("idList", InventoryTypeService.getIdFromVid(vidList))
                .setReadOnly(true)
                .setCacheable(true);
        List<Long> result = query.list();
        // Math.toIntExact throws ArithmeticException if the count exceeds the int range, instead
        // of wrapping.
        return Math.toIntExact(result.isEmpty() ? 0 : result.get(0));
    }


    /**
     * Objects with a NULL isVmTemplate are counted here as plain VMs, so each matched object falls
     * into exactly one of the two counts.
     */
    private int getVmCount(List<String> vidList) {
        Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM BackupObject bo WHERE (bo.isVmTemplate = false OR bo.isVmTemplate IS NULL) AND bo.id IN (:idList)")
                .setParameter("idList", InventoryTypeService.getIdFromVid(vidList))
                .setReadOnly(true)
                .setCacheable(true);

        List<Long> result = query.list();
        return Math.toIntExact(result.isEmpty() ? 0 : result.get(0));
    }

    /**
     * Returns a three-state answer: null when no object has the id, true when its sourceType is
     * SELF_BACKUP, and false otherwise.
     */
    public Boolean isSelfBackup(Long id) {
        Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT sourceType FROM BackupObject WHERE id = :id")
                .setParameter("id", id)
                .setReadOnly(true)
                .setCacheable(true);

        List<BackupObject.SOURCE_TYPE> result = query.list();
        return result.isEmpty() ? null : result.get(0) == BackupObject.SOURCE_TYPE.SELF_BACKUP;
    }


    /**
     * Returns an array aligned with boIds, where element i is the consumed size for boIds[i].
     */
    public Long[] getBackupObjectConsumedKb(Long[] boIds) {
        List<Object> result = sessionFactory.getCurrentSession().createQuery(
                "SELECT bo.id, bos.consumed, br.dataStorageType " +
                        "FROM BackupObject bo " +
                        "LEFT JOIN bo.repository as br " +
                        "LEFT JOIN bo.stats as bos " +
                        "WHERE bo.id IN (:boIds)"
        )
                .setParameter("boIds", Arrays.asList(boIds))
                .list();

        Long[] consumedKbList = new Long[boIds.length];
        Map<Long, Long> foundBoIdToConsumed = new HashMap<>(result.size());
        // Each row is {id, consumed, dataStorageType}. The LEFT JOINs keep objects that have no
        // repository or no stats, with nulls in those slots.
        for (Object object : result) {
            Object[] o = (Object[]) object;
            long consumedKb;
            // Forever-incremental repositories report no consumed size; others convert to KB
            if (o.length == 3 && o[1] != null && o[2] != null) {
                // Integer division truncates the size: a consumed value of 2048 gives 2 KB, and
                // 1500 gives 1 KB.
                consumedKb = o[2] == BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL ? CommonConstants.NO_DATA :
                        DaoUtils.asLong(o, 1) / 1024;
            } else {
                // A missing stats row or missing repository yields NO_DATA rather than zero.
                consumedKb = CommonConstants.NO_DATA;
            }
            foundBoIdToConsumed.put(DaoUtils.asLong(o, 0), consumedKb);
        }

        for (int i = 0; i < boIds.length; i++) {
            Long boId = boIds[i];
            Long consumed = foundBoIdToConsumed.get(boId);
            // Ids with no matching row are left null in the array, and duplicate ids in the input
            // receive the same value.
            consumedKbList[i] = consumed;
        }

        return consumedKbList;
    }
}
