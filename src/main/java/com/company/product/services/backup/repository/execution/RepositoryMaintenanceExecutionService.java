/*
 * Records the lifecycle of repository maintenance executions in persistence: an execution is
 * created in the CREATED state, marked RUNNING, then finished with a given state. The service also
 * fails unfinished runs in bulk, removes executions by age or by repository, and offers several
 * lookups. Some writes run in GenericResolver.write callbacks that reattach the entity passed in
 * before changing it, and others run in Spring @Transactional methods. Each method wraps any
 * Throwable, errors included, in RepoMaintenanceExecutionServiceException, so callers handle one
 * checked exception type.
 */
package com.company.product.services.backup.repository.execution;

import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution.STATE;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution.TYPE;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RepositoryMaintenanceExecutionService {

    /**
     * This alerter is used only to log one info line for each execution removed by
     * removeOlderThan.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Used for write blocks, for reattaching entities passed in, for saves, and for lookups and
     * removals by attribute.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private RepositoryMaintenanceExecutionDao repositoryMaintenanceExecutionDao;

    public MaintenanceExecution createExecution(BackupRepository backupRepository, MaintenanceExecution.TYPE maintenanceType) throws RepoMaintenanceExecutionServiceException {
        try {
            // The one-element array lets the lambda hand out the new entity, because a captured
            // local variable must be effectively final.
            MaintenanceExecution[] execution = new MaintenanceExecution[1];
            gr.write(() -> {
                // Links the new execution to the instance returned by reattach, not to the
                // argument.
                final BackupRepository localBackupRepository = gr.reattach(backupRepository);
                // Uses one timestamp, so added and started are equal at creation; startExecution
                // later overwrites started.
                final DateTime now = DatetimeUtils.getCurrentDatetime();
                execution[0] = new MaintenanceExecution()
                        .setName(UUID.randomUUID().toString())
                        .setRepository(localBackupRepository)
                        .setAdded(now)
                        .setStarted(now)
                        .setType(maintenanceType)
                        .setState(STATE.CREATED);
                gr.save(execution[0]);

            });
            // This is read only after write returns. If write threw, the catch wraps the error and
            // nothing is returned.
            return execution[0];
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    public void startExecution(MaintenanceExecution execution) throws RepoMaintenanceExecutionServiceException {
        try {
            gr.write(() -> {
                // Changes go to the instance returned by reattach, and that instance is the one
                // saved.
                final MaintenanceExecution localExecution = gr.reattach(execution);
                // Sets started again to the current time, replacing the creation time set in
                // createExecution.
                localExecution.setState(STATE.RUNNING)
                        .setStarted(DatetimeUtils.getCurrentDatetime());
                gr.save(localExecution);
            });
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    public void removeByRepository(BackupRepository repository) throws RepoMaintenanceExecutionServiceException {
        try {
            // Removes by the repository attribute outside any gr.write block, unlike the other
            // writes in this class.
            gr.removeByAttribute(MaintenanceExecution.class, null, "repository", repository);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    public void removeOlderThan(DateTime killAllBefore) throws RepoMaintenanceExecutionServiceException {
        try {
            // The DAO removal runs inside gr.write. The callback logs the repository name and
            // added time for each execution the DAO passes to it.
            gr.write(() ->
                repositoryMaintenanceExecutionDao.removeOlderThan(killAllBefore, given -> {
                    // The callback receives an untyped value, which is cast here to
                    // MaintenanceExecution.
                    final MaintenanceExecution rme = (MaintenanceExecution) given;
                    alerter.l7info("services.backup.repo.maintenance.execution.removing.execution", rme.getRepository().getName(), rme.getAdded());
                 })
            );
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Runs in a transaction that rolls back on any Throwable. If the execution was never started,
     * started and finished get the same time: a CREATED run finished directly shows zero duration.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public MaintenanceExecution finishExecution(MaintenanceExecution execution, STATE state) throws RepoMaintenanceExecutionServiceException {
        try {
            final DateTime now = DatetimeUtils.getCurrentDatetime();

            // The parameter is reassigned to the reattached instance, so that instance is the one
            // changed and saved.
            execution = gr.reattach(execution);
            if (execution.getStarted() == null) {
                execution.setStarted(now);
            }

            execution.setState(state)
                    .setFinished(now);

            // Returns the result of gr.save rather than the local variable.
            return gr.save(execution);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * The DAO does the bulk update. Because rollbackFor is Throwable, checked exceptions roll it
     * back too.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void failNotFinishedExecutions() throws RepoMaintenanceExecutionServiceException {
        try {
            repositoryMaintenanceExecutionDao.failNotFinishedExecutions();
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Runs in a read-only transaction, and the DAO decides which execution counts as most recent.
     */
    @Transactional(readOnly = true)
    public MaintenanceExecution getRecentExecution(BackupRepository repository, TYPE maintenanceType) throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getRecentExecution(repository, maintenanceType);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * maxResults goes unchanged to the DAO.
     */
    @Transactional(readOnly = true)
    public List<MaintenanceExecution> getSucceededExecutions(int maxResults) throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getSucceededExecutions(maxResults);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<MaintenanceExecution> getRunningExecutions(int maxResults) throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getRunningExecutions(maxResults);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * The time window and the limit go unchanged to the DAO, which decides whether the bounds are
     * inclusive.
     */
    @Transactional(readOnly = true)
    public List<MaintenanceExecution> getFinishedExecutions(DateTime start, DateTime finish, int maxResults) throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getFinishedExecutions(start, finish, maxResults);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    public MaintenanceExecution getLastExecution(BackupRepository repository) throws RepoMaintenanceExecutionServiceException{
        try {
            return gr.getSingleByAttribute(MaintenanceExecution.class, Restriction.desc("id"), "repository", repository);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * lastStartedExecution goes unchanged to the DAO as a time bound.
     */
    @Transactional(readOnly = true)
    public List<MaintenanceExecution> getAllFinishedExecutionByRepo(BackupRepository repository, DateTime lastStartedExecution) throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getAllFinishedExecutionByRepo(repository, lastStartedExecution);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Takes the repository id rather than the entity, unlike the other repository lookups in this
     * class.
     */
    @Transactional(readOnly = true)
    public List<Long> getFinishedExecutionIds(Long repositoryId) throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getFinishedExecutionIds(repositoryId);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }
}
