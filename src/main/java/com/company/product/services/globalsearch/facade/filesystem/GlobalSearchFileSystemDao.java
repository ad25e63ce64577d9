/*
 * Runs read-only native SQL over the file-indexing tables and turns each result row into a DTO by
 * column position. The count and the list queries share one filter scheme: a date range on the
 * savepoint's creation time and an optional set of backup object ids, each added as an AND
 * fragment after a fixed WHERE clause. Each query is built and bound inside the same method, so
 * the fragment conditions and the binding conditions must stay identical. getDetailById adds a
 * second step after its query: it resolves the backing storage either from a backup repository vid
 * or, when there is none, through the tape service.
 */
package com.company.product.services.globalsearch.facade.filesystem;

import com.company.product.PlatformConstants;
import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoDetailDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingDriveInfoDto;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSavepointDto;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSearchParamDto;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.TapeServiceException;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.transform.BasicTransformerAdapter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every query runs on the session bound to the current transaction, which the Transactional
 * annotations on the public methods open.
 */
@Repository
public class GlobalSearchFileSystemDao {

	@Autowired
	private SessionFactory sessionFactory;
	/**
	 * Resolver passed to InventoryUtils when getDetailById turns a backup repository vid into a
	 * Storage object.
	 */
	@Autowired
	protected GenericResolver gr;
	/**
	 * Used only when a savepoint has no backup repository, to find the tape device holding it.
	 */
	@Autowired
	private TapeService tapeService;

	/**
	 * Gets the current session.
	 *
	 * @return the current session
	 */
	public Session getCurrentSession() {
		return sessionFactory.getCurrentSession();
	}

	/**
	 * @param searchParamDto
	 *            the search parameter dto
	 * @return number of disk volume infos matching the search
	 */
	@Transactional(readOnly = true)
	public int getCountDiskVolumeInfoForSearch(FileIndexingSearchParamDto searchParamDto) {
		// Each fragment starts with AND so it can follow the fixed WHERE clause. With fromDate
		// set, toDate null and ids [3, 5], the tail becomes "WHERE bo.Id IS NOT NULL AND
		// fsiSp.Created >= :fromDate AND bo.Id IN (:backupIds)".
		String whereFrom = searchParamDto.getFromDate() != null ? " AND fsiSp.Created >= :fromDate " : "";
		String whereTo = searchParamDto.getToDate() != null ? " AND fsiSp.Created <= :toDate " : "";
		String whereIds = existBackupIdsParam(searchParamDto) ? " AND bo.Id IN (:backupIds) " : "";
		// The joins are LEFT JOINs, but bo.Id IS NOT NULL drops every volume whose savepoint does
		// not lead to a backup object, so the count matches what getFileIndexingSavepoints lists.
		String sql = "SELECT COUNT(dv.Id)" + " FROM " + "FileIndexingDiskVolumeInfo AS dv" + " LEFT JOIN "
				+ "FileIndexingSavepoints AS fsiSp" + " ON fsiSp.Id = dv.FileIndexingSavepointId" + " LEFT JOIN "
				+ "Savepoints AS sp" + " ON sp.Id = fsiSp.SavepointId" + " LEFT JOIN " + "BackupObjects AS bo"
				+ " ON bo.Id = sp.BackupObjectSavepointId" + " WHERE bo.Id IS NOT NULL " + whereFrom + whereTo + whereIds;
		Query query = sessionFactory.getCurrentSession().createSQLQuery(sql);
		// Binding is guarded by the same test that added the placeholder. Setting a named
		// parameter the query does not contain, or leaving a placeholder unbound, makes Hibernate
		// fail.
		if (searchParamDto.getFromDate() != null) {
			// Binds the date with the platform's custom Hibernate datetime type rather than the
			// default mapping.
			query.setParameter("fromDate", searchParamDto.getFromDate(),
					sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));
		}
		if (searchParamDto.getToDate() != null) {
			query.setParameter("toDate", searchParamDto.getToDate(),
					sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));
		}
		if (existBackupIdsParam(searchParamDto)) {
			// Ids are converted with Long.valueOf before binding. An empty list never reaches this
			// point, so an empty selection means no id filter, not zero matches.
			query.setParameterList("backupIds",
					searchParamDto.getBackupObjectIds().stream().map(Long::valueOf).collect(Collectors.toList()));
		}
		// The SQL type of COUNT differs between drivers, so the result is read through Number
		// before narrowing to int.
		return ((Number) query.uniqueResult()).intValue();
	}

	@Transactional(readOnly = true)
	public List<FileIndexingSavepointDto> getFileIndexingSavepoints(FileIndexingSearchParamDto searchParamDto) {
		String whereFrom = searchParamDto.getFromDate() != null ? " AND fsiSp.Created >= :fromDate " : "";
		String whereTo = searchParamDto.getToDate() != null ? " AND fsiSp.Created <= :toDate " : "";
		String whereIds = existBackupIdsParam(searchParamDto) ? " AND bo.Id IN (:backupIds) " : "";
		// Every fragment ends with a space, so ORDER BY joins cleanly whichever filters are
		// present. Rows are sorted newest savepoint first.
		String sql = "SELECT fsiSp.Id AS fsiSpId, fsiSp.Uuid AS indexUuid, fsiSp.Created as SpCreated, "
				+ "bo.Id AS boId, br.Id AS brId, fsiSp.BackupObjectUuid AS boUuid, "
				+ "fsiSp.BackupRepositoryUuid AS brUuid, sp.Id AS spId FROM FileIndexingSavepoints AS fsiSp" + " LEFT JOIN "
				+ "Savepoints AS sp" + " ON " + "sp.Id = fsiSp.SavepointId" + " LEFT JOIN " + "BackupObjects AS bo"
				+ " ON " + "bo.Id = sp.BackupObjectSavepointId" + " LEFT JOIN " + "BackupRepositories AS br" + " ON "
				+ "br.Id = bo.BackupRepositoryId" + " WHERE bo.Id IS NOT NULL " + whereFrom + whereTo + whereIds
				+ "ORDER BY SpCreated DESC";
		Query query = sessionFactory.getCurrentSession().createSQLQuery(sql);
		if (searchParamDto.getFromDate() != null) {
			query.setParameter("fromDate", searchParamDto.getFromDate(),
					sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));
		}
		if (searchParamDto.getToDate() != null) {
			query.setParameter("toDate", searchParamDto.getToDate(),
					sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));
		}
		if (existBackupIdsParam(searchParamDto)) {
			query.setParameterList("backupIds",
					searchParamDto.getBackupObjectIds().stream().map(Long::valueOf).collect(Collectors.toList()));
		}
		return query.setResultTransformer(new BasicTransformerAdapter() {
			private static final long serialVersionUID = -5946097352815846840L;

			@Override
			public Object transformTuple(Object[] tuple, String[] aliases) {
				// Tuple indexes follow the SELECT column order, so reordering columns breaks this
				// mapping. Null numeric columns become "0", which gives 0L. Values go through
				// BigInteger so any integral type the driver returns can be parsed. Created is
				// parsed as an integer the same way, so a non-numeric value would throw
				// NumberFormatException.
				return new FileIndexingSavepointDto()
						.setFileIndexingSavepointId(new BigInteger(String.valueOf(null != tuple[0] ? tuple[0] : "0")).longValue())
						.setIndexUuid((String) tuple[1])
						.setFileIndexingSavepointCreated(
								new BigInteger(String.valueOf(null != tuple[2] ? tuple[2] : "0")).longValue())
						.setBackupObjectId(
								new BigInteger(String.valueOf(null != tuple[3] ? tuple[3] : "0")).longValue())
						.setBackupRepositoryId(
								new BigInteger(String.valueOf(null != tuple[4] ? tuple[4] : "0")).longValue())
						.setBackupObjectUuid((String) tuple[5]).setBackupRepositoryUuid((String) tuple[6])
						.setSavepointId(new BigInteger(String.valueOf(null != tuple[7] ? tuple[7] : "0")).longValue());
			}
		}).list();
	}

	/**
	 * @param fileIndexingSavepointId
	 *            file indexing savepoint id
	 * @return disk volume information of the file indexing savepoint
	 */
	@Transactional(readOnly = true)
	public List<FileIndexingDriveInfoDto> getDiskVolumesByFileIndexingSavepointId(long fileIndexingSavepointId) {
		// There is no join here, so every volume row of the savepoint is returned, or an empty
		// list if it has none.
		final String sql = "SELECT d.Id, d.Uuid, d.DriveLabel, d.DriveLetter, d.DriveUuid "
				+ "FROM FileIndexingDiskVolumeInfo AS d "
				+ "WHERE d.FileIndexingSavepointId = :fileIndexingSavepointId";
		Query query = sessionFactory.getCurrentSession().createSQLQuery(sql).setParameter("fileIndexingSavepointId",
				fileIndexingSavepointId);
		return query.setResultTransformer(new BasicTransformerAdapter() {
			private static final long serialVersionUID = 4010697029963177415L;

			@Override
			public Object transformTuple(Object[] tuple, String[] aliases) {
				// String.valueOf turns a null uuid into the text "null", not a Java null. A null
				// label or letter stays null.
				return new FileIndexingDriveInfoDto()
						.setDiskId(new BigInteger(String.valueOf(null != tuple[0] ? tuple[0] : "0")).longValue())
						.setDiskUuid(String.valueOf(tuple[1]))
						.setDriveLabel(null != tuple[2] ? String.valueOf(tuple[2]) : null)
						.setDriveLetter(null != tuple[3] ? String.valueOf(tuple[3]) : null)
						.setDriveUuid(String.valueOf(tuple[4]));
			}
		}).list();
	}

	/**
	 * @param fileIndexingSavepointId
	 *            file indexing savepoint id
	 * @return detail of the file indexing savepoint, empty if not found
	 * @throws TapeServiceException
	 */
	@Transactional(readOnly = true)
	public FileSystemInfoDetailDto getDetailById(Long fileIndexingSavepointId) throws TapeServiceException {

		// JobName comes from the savepoint row, while JobId comes from the joined Jobs table. When
		// the job row no longer exists, JobId is null but the name survives.
		final String sqlQuery = "SELECT " //
				+ "j.Id AS JobId, " //
				+ "fsiSp.JobName AS JobName, " //
				+ "bo.Id AS BackupObjectId, " //
				+ "bo.Name AS BackupObjectName, " //
				+ "br.Id AS BackupRepositoryId, " //
				+ "fsiSp.SavePointId AS SavePointId, " //
				+ "bo.hvType AS hvType " //
				+ "FROM FileIndexingSavepoints AS fsiSp " //
				+ "LEFT JOIN Savepoints AS sp ON sp.Id = fsiSp.SavepointId " //
				+ "LEFT JOIN BackupObjects AS bo ON bo.Id = sp.BackupObjectSavepointId " //
				+ "LEFT JOIN BackupRepositories AS br ON br.Id = bo.BackupRepositoryId " //
				+ "LEFT JOIN Jobs AS j ON j.Id = fsiSp.JobId " //
				+ "WHERE fsiSp.Id = :fileIndexingSavepointId ";
		final Query query = sessionFactory.getCurrentSession().createSQLQuery(sqlQuery)
				.setParameter("fileIndexingSavepointId", fileIndexingSavepointId);
		List<FileSystemInfoDetailDto> fileSystemInfoDetailDtos = query.setResultTransformer(new BasicTransformerAdapter() {
			private static final long serialVersionUID = 8969457296262307326L;

			@Override
			public Object transformTuple(Object[] tuple, String[] aliases) {
				// A null repository id leaves the vid null, which later selects the tape path.
				// hvType is used as an ordinal into HvType.values(): null maps to the first
				// constant, and a value outside the enum's range throws
				// ArrayIndexOutOfBoundsException.
				return new FileSystemInfoDetailDto()
						.setJobId(new BigInteger(String.valueOf(null != tuple[0] ? tuple[0] : "0")).longValue())
						.setJobName((String) tuple[1])
						.setBackupObjectId(
								new BigInteger(String.valueOf(null != tuple[2] ? tuple[2] : "0")).longValue())
						.setBackupObjectName((String) tuple[3])
						.setTargetStorageVid(
								null != tuple[4]
								? InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeName(),
												Long.valueOf(new BigInteger(String.valueOf(tuple[4])).longValue()))
								: null)
						.setSavepointId(new BigInteger(String.valueOf(null != tuple[5] ? tuple[5] : "0")).longValue())
								.setHvType(
										ApiConstants.HvType.values()[(int) new BigInteger(String.valueOf(null != tuple[6] ? tuple[6] : "0")).longValue()]
												.toString());
			}
		}).list();
		// The filter is on the savepoint's own id, and only the first row is used.
		if (!fileSystemInfoDetailDtos.isEmpty()) {
			FileSystemInfoDetailDto result = fileSystemInfoDetailDtos.getFirst();
			String targetStorageVid = result.getTargetStorageVid();
			Storage storage;
			// no backup repository: the savepoint is stored on a tape device
			if (targetStorageVid == null) {
				// A TapeServiceException from this lookup propagates to the caller. The tape
				// device's vid then replaces the null repository vid.
				storage = tapeService.getTapeDeviceBySavepointId(result.getSavepointId());
				targetStorageVid = InventoryTypeService.toVid(storage);
			} else {
				// Resolves the repository through the inventory and casts it to Storage to read
				// its name and state.
				storage = (Storage) InventoryUtils.get(gr, result.getTargetStorageVid());
			}
			result.setTargetStorageVid(targetStorageVid).setBackupRepositoryName(storage.getName())
					.setBackupRepositoryAccessible(storage.isAccessible()).setBackupRepositoryAttached(storage.isOnline());
			// A missing job shows up as JobId 0, because the Jobs join yields null and the
			// transformer turns null into 0. For a job name "Nightly", the localized removed-job
			// text is appended directly after "Nightly".
			if (result.getJobId() == null || result.getJobId() == 0) {
				result.setJobName(result.getJobName() + Lang.get("services.file.indexing.search.job.removed"));
			}
			return result;
		}
		// When no savepoint matches, callers get a DTO with default fields instead of null.
		return new FileSystemInfoDetailDto();
	}

	/**
	 * Checks whether backup object ids are given.
	 *
	 * @param searchParamDto
	 * @return true if the backup object ids are neither null nor empty
	 */
	private boolean existBackupIdsParam(FileIndexingSearchParamDto searchParamDto) {
		// Both query builders call this twice, once for the SQL fragment and once for binding. A
		// null list and an empty list both mean no id filter.
		return searchParamDto.getBackupObjectIds() != null && !searchParamDto.getBackupObjectIds().isEmpty();
	}
}
