/*
 * Records self-backup runs as SelfBackupExecution rows and reads them back. createExecution saves
 * a new RUNNING row that uses one timestamp for both Added and Started. finishExecution later
 * fetches a single running row through getRunningExecutions and stamps its end state and Finished
 * time. The remaining methods hand cleanup and queries to SelfBackupExecutionDao. Every public
 * method wraps any Throwable from its body in SelfBackupExecutionServiceException, so callers
 * handle one checked type.
 */
package com.company.product.services.selfbackup.execution;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SelfBackupExecutionService {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SelfBackupExecutionDao selfBackupExecutionDao;

    /**
     * Rolls back on any Throwable, not only on runtime exceptions, so a failed save leaves no
     * partial row; finishExecution and failNotFinishedExecutions use the same rule.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void createExecution() throws SelfBackupExecutionServiceException {
        try {
            // One timestamp is reused, so Added and Started are equal for a new run.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            SelfBackupExecution selfBackupExecutions = new SelfBackupExecution()
                    .setAdded(now)
                    .setStarted(now)
                    .setState(SelfBackupExecution.STATE.RUNNING);
            gr.save(selfBackupExecutions);
        } catch (Throwable t) {
            // Errors as well as exceptions are wrapped, so the caller only ever sees the checked
            // service exception.
            throw new SelfBackupExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void finishExecution(SelfBackupExecution.STATE state) throws SelfBackupExecutionServiceException {
        try {
            // take one running execution, set its final state and save it
	        List<SelfBackupExecution> executions = getRunningExecutions(1);
	        // With no running execution the call returns quietly instead of failing.
	        if (executions.isEmpty()) {
		        return;
	        }
	        SelfBackupExecution execution = executions.get(0);

            DateTime now = DatetimeUtils.getCurrentDatetime();
            // Started is a non-null column. A row without it is given the finish time, so it reads
            // as a run of zero length; an existing start is kept.
            if (execution.getStarted() == null) {
                execution.setStarted(now);
            }
            // The state comes from the caller and Finished uses the same now, so a single save
            // closes the run.
            execution.setState(state)
                    .setFinished(now);
            gr.save(execution);
        } catch (Throwable t) {
            throw new SelfBackupExecutionServiceException(t);
        }
    }

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void failNotFinishedExecutions() throws SelfBackupExecutionServiceException {
		try {
			selfBackupExecutionDao.failNotFinishedExecutions();
		} catch (Throwable t) {
			throw new SelfBackupExecutionServiceException(t);
		}
	}

	public void removeOlderThan(DateTime killAllBefore) throws SelfBackupExecutionServiceException {
		try {
			gr.write(() -> selfBackupExecutionDao.removeOlderThan(killAllBefore, selfBackupExecution -> alerter.l7info("services.selfbackup.execution.removing.execution", selfBackupExecution.getAdded())));
		} catch (Throwable t) {
			throw new SelfBackupExecutionServiceException(t);
		}
	}

	/**
	 * Read-only transaction; maxResults goes to the DAO unchanged, so any limit handling is done
	 * by the DAO.
	 */
	@Transactional(readOnly = true)
	public List<SelfBackupExecution> getSucceededExecutions(int maxResults) throws SelfBackupExecutionServiceException {
		try {
			return selfBackupExecutionDao.getSucceededExecutions(maxResults);
		} catch (Throwable t) {
			throw new SelfBackupExecutionServiceException(t);
		}
	}

	@Transactional(readOnly = true)
	public List<SelfBackupExecution> getRunningExecutions(int maxEventCount) throws SelfBackupExecutionServiceException {
		try {
			return selfBackupExecutionDao.getRunningExecutions(maxEventCount);
		} catch (Throwable t) {
			throw new SelfBackupExecutionServiceException(t);
		}
	}

	@Transactional(readOnly = true)
	public List<SelfBackupExecution> getFinishedExecutions(DateTime start, DateTime finish, int maxResults) throws SelfBackupExecutionServiceException {
		try {
			return selfBackupExecutionDao.getFinishedExecutions(start, finish, maxResults);
		} catch (Throwable t) {
			throw new SelfBackupExecutionServiceException(t);
		}
	}

    @Transactional(readOnly = true)
    public SelfBackupExecution getRecentExecution() throws SelfBackupExecutionServiceException {
        try {
            return selfBackupExecutionDao.getRecentExecution();
        } catch (Throwable t) {
            throw new SelfBackupExecutionServiceException(t);
        }
    }

	@Transactional(readOnly = true)
	public List<SelfBackupExecution> getAllFinishedExecutions(DateTime selfBackupLastStartedExecution) throws SelfBackupExecutionServiceException {
		try {
			return selfBackupExecutionDao.getAllFinishedExecutions(selfBackupLastStartedExecution);
		} catch (Throwable t) {
			throw new SelfBackupExecutionServiceException(t);
		}
	}

	@Transactional(readOnly = true)
	public List<Long> getFinishedExecutionIds() throws SelfBackupExecutionServiceException {
		try {
			return selfBackupExecutionDao.getFinishedExecutionIds();
		} catch (Throwable t) {
			throw new SelfBackupExecutionServiceException(t);
		}
	}
}
