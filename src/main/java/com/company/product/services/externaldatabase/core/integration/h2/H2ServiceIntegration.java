/*
 * Integration backed by the H2 session factory. Its connection checks all answer true and its
 * database management methods throw, so only a few paths do real work. Switch and migrate requests
 * go to injected operation beans, and the switch state is read from the switch operation.
 * switchSessionFactory points the shared transaction manager and the dynamic session factory at
 * the H2 session factory.
 */
package com.company.product.services.externaldatabase.core.integration.h2;

import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.externaldatabase.core.operation.MigrateH2ToPostgreSQLOperation;
import com.company.product.services.externaldatabase.core.operation.SwitchDatabaseOperation;
import com.company.product.utils.hibernate.date.DynamicSessionFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionManager;

@Service
public class H2ServiceIntegration implements DatabaseTypeServiceIntegration {

    /**
     * Application-wide session factory; switchSessionFactory expects it to be a
     * DynamicSessionFactory and retargets it.
     */
    @Autowired
    @Qualifier("sessionFactory")
    protected SessionFactory sessionFactory;

    /**
     * Shared transaction manager. It is cast to HibernateTransactionManager when the session
     * factory is switched, so any other implementation fails there with ClassCastException.
     */
    @Autowired
    @Qualifier("transactionManager")
    protected TransactionManager transactionManager;

    /**
     * Session factory bound to H2; on a switch it becomes the target of both fields above.
     */
    @Autowired
    @Qualifier("h2SessionFactory")
    protected SessionFactory h2SessionFactory;

    @Autowired
    private MigrateH2ToPostgreSQLOperation migrateH2ToPostgreSQLOperation;

    @Autowired
    private SwitchDatabaseOperation switchDatabaseOperation;

    /**
     * Throws an unchecked exception on every call instead of returning a URL.
     */
    @Override
    public String getDefaultDatabaseUrl(String host) {
        throw new RuntimeException("Not supported!");
    }

    /**
     * Answers true without touching the connection, so every version passes.
     */
    @Override
    public boolean checkSupportedVersion(Connection connection) throws SQLException {
        return true;
    }

    /**
     * Like the version check, the creation and permission checks pass for any username.
     */
    @Override
    public boolean canCreateDatabase(Connection connection, String username) throws SQLException {
        return true;
    }

    @Override
    public boolean checkUserPermissions(Connection connection, String username) throws SQLException {
        return true;
    }

    /**
     * From here through saveDatabaseSettings, every method throws RuntimeException rather than the
     * declared SQLException or ExternalDatabaseServiceException, so callers that catch only those
     * will not intercept it.
     */
    @Override
    public boolean checkExistingDatabaseName(Connection connection, String databaseName) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void updateProductAlive(Connection connection) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void createNewDatabase(Connection connection, String databaseName) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void cleanupDatabase(Connection connection) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void exportDatabaseToDumpFolder(Connection connection, String folderPath) throws SQLException, IOException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void prepareImportDatabase(Connection connection, String tempDatabaseName) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void importDatabaseFromDumpFolder(Connection connection, String dumpFolderName) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void commitImportDatabase(Connection connection, String databaseName, String tempDatabaseName) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void cleanupImportDatabase(Connection connection, String tempDatabaseName) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void saveDatabaseSettings(String databaseUrl, String databaseName, String username, String password) throws ExternalDatabaseServiceException {
        throw new RuntimeException("Not supported!");
    }

    /**
     * Delegates entirely to the switch operation bean.
     */
    @Override
    public SwitchDatabaseState getSwitchDatabaseState() {
        return switchDatabaseOperation.getSwitchDatabaseState();
    }

    @Override
    public void switchDatabase(SwitchDatabaseRequest ddr) throws ExternalDatabaseServiceException {
        switchDatabaseOperation.run(ddr);
    }

    /**
     * Migration from this type goes to the H2-to-PostgreSQL operation; no other target is
     * reachable from here.
     */
    @Override
    public void migrateDatabase(MigrateDatabaseRequest mdr) throws ExternalDatabaseServiceException {
        migrateH2ToPostgreSQLOperation.run(mdr);
    }

    /**
     * Both casts retarget the same H2 factory, so transactions and sessions opened afterwards use
     * one database; updating only one would leave them pointing at different factories.
     */
    @Override
    public void switchSessionFactory() {
        ((HibernateTransactionManager) transactionManager).setSessionFactory(h2SessionFactory);
        ((DynamicSessionFactory) sessionFactory).setTargetSessionFactory(h2SessionFactory);
    }
}
