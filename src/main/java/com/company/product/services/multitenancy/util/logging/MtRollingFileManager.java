/*
 * Routes log output to one size-rolled file per tenant. This manager owns no stream of its own and
 * forwards each write, flush and rollover check to a RollingFileManager kept for the current
 * tenant. Child managers and their byte buffers live in two TenantLocal maps keyed by the calling
 * context's tenant identifier, with a missing identifier treated as "0". create builds a tenant's
 * child from the FactoryData captured at construction; the master tenant's child is also created
 * lazily on first write, while output for any other tenant without a child is dropped. The child's
 * protected methods are reached through reflection handles resolved once at class load.
 */
package com.company.product.services.multitenancy.util.logging;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.logging.core.LoggingServiceImpl;

import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractManager;
import org.apache.logging.log4j.core.appender.FileManager;
import org.apache.logging.log4j.core.appender.ManagerFactory;
import org.apache.logging.log4j.core.appender.OutputStreamManager;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;

public class MtRollingFileManager extends FileManager {

    /**
     * Per-tenant child managers; an entry may hold null after a lookup for a tenant that was never
     * created, because TenantLocal.get records misses.
     */
    private final TenantLocal<RollingFileManager> childManager = new TenantLocal<>();
    /**
     * Per-tenant write buffers handed to log4j through getByteBuffer, so each tenant's pending
     * bytes stay apart.
     */
    private final TenantLocal<ByteBuffer> childBuffer = new TenantLocal<>();
    /**
     * Reflective handles to log4j methods not callable from here: the child's write,
     * OutputStreamManager.writeToDestination and AbstractManager.close, looked up once and made
     * accessible in the static block.
     */
    private static Method streamWriteMethod = null;
    private static Method streamWriteToDestinationMethod = null;
    private static Method streamCloseMethod = null;
    /**
     * Stateless factory passed to FileManager.getManager.
     */
    private static final MtRollingFileManagerFactory factory = new MtRollingFileManagerFactory();
    /**
     * Set by the factory right after construction; create, getByteBuffer and getStrategy all
     * dereference it, so it must be in place before the manager is used.
     */
    private FactoryData factoryData;

    static {
        // getDeclaredMethod finds only methods declared on the exact class given, which is why
        // write is looked up on RollingFileManager but the other two on the superclasses that
        // declare them.
        try {
            streamWriteMethod = RollingFileManager.class.getDeclaredMethod("write", byte[].class, int.class, int.class, boolean.class);
            streamWriteToDestinationMethod = OutputStreamManager.class.getDeclaredMethod("writeToDestination", byte[].class, int.class, int.class);
            streamCloseMethod = AbstractManager.class.getDeclaredMethod("close");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        streamWriteMethod.setAccessible(true);
        streamWriteToDestinationMethod.setAccessible(true);
        streamCloseMethod.setAccessible(true);
    }

    protected MtRollingFileManager(final LoggerContext loggerContext, final String fileName, final OutputStream os, final boolean append, final boolean locking, final boolean createOnDemand, final String advertiseURI, final Layout<? extends Serializable> layout, final String filePermissions, final String fileOwner, final String fileGroup, final boolean writeHeader, final ByteBuffer buffer) {
        // Built only through the factory, which passes a null context, file name and stream; all
        // real I/O goes to the child managers.
        super(loggerContext,fileName, os, append,locking, createOnDemand, advertiseURI, layout, filePermissions, fileOwner, fileGroup, writeHeader, buffer);
    }

    public MtRollingFileManager setFactoryData(FactoryData factoryData) {
        this.factoryData = factoryData;
        return this;
    }

    public RolloverStrategy getStrategy() {
        // Every tenant's child shares this one rollover strategy.
        return factoryData.strategy;
    }

    @Override
    protected synchronized void write(final byte[] bytes, final int offset, final int length, final boolean immediateFlush) {
        RollingFileManager manager = getRollingFileManager();
        if (manager != null) {
            try {
                streamWriteMethod.invoke(manager, bytes, offset, length, immediateFlush);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected synchronized void writeToDestination(byte[] bytes, int offset, int length) {
        RollingFileManager manager = getRollingFileManager();
        if (manager != null) {
            try {
                streamWriteToDestinationMethod.invoke(manager, bytes, offset, length);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void flush() {
        // flushBuffer drains the current tenant's buffer through writeToDestination into the
        // child, after which the child flushes its own output.
        flushBuffer(getByteBuffer());
        RollingFileManager manager = getRollingFileManager();
        if (manager != null) {
            manager.flush();
        }
    }

    @Override
    public synchronized ByteBuffer getByteBuffer() {
        ByteBuffer byteBuffer;
        String tid = getTenantIdentifier();
        byteBuffer = childBuffer.get(tid);
        if (byteBuffer == null) {
            byteBuffer = ByteBuffer.wrap(new byte[factoryData.bufferSize]);
            childBuffer.set(tid, byteBuffer);
        }
        return byteBuffer;
    }

    protected synchronized void create(String tid) {
        // Idempotent per tenant: a second call for a tenant that already has a child returns
        // without changes.
        if (childManager.get(tid) == null) {
            String fileName = LoggingServiceImpl.getFileNameForTenant(factoryData.fileName, tid);
            String filePattern = LoggingServiceImpl.getFileNameForTenant(factoryData.pattern, tid);
            // Only the size limit survives; other policies inside a composite policy, such as
            // time-based ones, do not reach the child.
            String maxFileSize = extractSize(factoryData.policy);
            TriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy(maxFileSize);
            // RollingFileManager.getFileManager registers managers by file name, so two tenants
            // mapped to the same name would share one child.
            RollingFileManager manager = RollingFileManager.getFileManager(fileName, filePattern, factoryData.append, factoryData.bufferedIO, policy, factoryData.strategy, factoryData.advertiseURI, factoryData.layout, factoryData.bufferSize, factoryData.immediateFlush, factoryData.createOnDemand, factoryData.filePermissions, factoryData.fileOwner, factoryData.fileGroup, factoryData.configuration);
            // The size policy must be bound to its manager before checkRollover runs, since it
            // reads the current file size from it.
            policy.initialize(manager);
            childManager.set(tid, manager);
            // A fresh buffer discards anything buffered for this tenant before the child existed.
            childBuffer.set(tid, ByteBuffer.wrap(new byte[factoryData.bufferSize]));
        }
    }

    protected synchronized void close(String tid) {
        // Entries are removed before closing, so a failing close still leaves no trace of the
        // tenant in either map.
        RollingFileManager manager = childManager.remove(tid);
        childBuffer.remove(tid);
        if (manager != null) {
            try {
                // Both close calls are attempted independently; each failure is printed and
                // ignored.
                streamCloseMethod.invoke(manager);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
            try {
                manager.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void close() {
        // Close the rolling file managers of all tenants
        childManager.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The no-argument get keys by the tenant identifier MultitenancyInfoService
                // reports while the closure runs.
                RollingFileManager manager = childManager.get();
                try {
                    streamCloseMethod.invoke(manager);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                try {
                    manager.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return null;
            }
        });
        childManager.removeAll();
        childBuffer.removeAll();
    }

    @Override
    protected OutputStream getOutputStream() {
        // The base class never writes directly; every byte goes through the overridden write
        // methods.
        return null;
    }

    public synchronized void checkRollover(final LogEvent event) {
        // Unlike write, this does not create the master's child, so no rollover check runs before
        // the master's first write.
        String tid = getTenantIdentifier();
        RollingFileManager manager = childManager.get(tid);
        if (manager != null) {
            manager.checkRollover(event);
        }
    }

    private RollingFileManager getRollingFileManager() {
        String tid = getTenantIdentifier();
        RollingFileManager manager = childManager.get(tid);
        if (manager == null) {
            // Only the master tenant gets a child on demand; other tenants need an explicit
            // create(tid) first.
            if (MultitenancyInfoService.isMasterTenant(tid)) {
                // The master tenant's manager is created lazily on first use
                create(tid);
                manager = childManager.get(tid);
            }
        }
        return manager;
    }

    private String getTenantIdentifier() {
        String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        // A call outside any tenant context logs under "0", the key TenantLocal.getMaster uses.
        return tid == null ? "0" : tid;
    }

    public static MtRollingFileManager getFileManager(final String fileName, final String pattern, final boolean append, final boolean bufferedIO, final TriggeringPolicy policy,
                                                      final RolloverStrategy strategy, final String advertiseURI,
                                                      final Layout<? extends Serializable> layout, final int bufferSize, final boolean immediateFlush,
                                                      final boolean createOnDemand,final boolean writeHeader,
                                                      final String filePermissions, final String fileOwner, final String fileGroup, final Configuration configuration) {
        // FileManager.getManager returns the manager already registered under fileName when there
        // is one, so the FactoryData only takes effect the first time a name is seen.
        return (MtRollingFileManager) FileManager.getManager(fileName,
                new FactoryData(fileName, pattern, append, bufferedIO, policy, strategy, advertiseURI,
                        layout, bufferSize, immediateFlush, createOnDemand, writeHeader,filePermissions,fileOwner,fileGroup,configuration),
                factory);
    }

    /**
     * "10 MB" is used when the policy is not composite, has no size policy, or reflection fails.
     * The size is passed on in bytes, e.g. 52428800 bytes gives "52428800 B".
     */
    private String extractSize(TriggeringPolicy policy) {
        String size = "10 MB";
        try {
            if (policy instanceof CompositeTriggeringPolicy) {
                CompositeTriggeringPolicy ctp = (CompositeTriggeringPolicy) factoryData.policy;
                // Reads the composite's private policies array; any reflection or cast failure
                // lands in the catch and keeps the default.
                Field field = policy.getClass().getDeclaredField("policies");
                field.setAccessible(true);
                TriggeringPolicy[] policies = (TriggeringPolicy[]) field.get(ctp);
                for (TriggeringPolicy tp : policies) {
                    // The first size-based policy found wins; later ones are ignored.
                    if (tp instanceof SizeBasedTriggeringPolicy) {
                        field = tp.getClass().getDeclaredField("maxFileSize");
                        field.setAccessible(true);
                        long maxSize = (long) field.get(tp);
                        size = maxSize + " B";
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return size;
    }

    private static class MtRollingFileManagerFactory implements ManagerFactory<MtRollingFileManager, FactoryData> {

        /**
         * Create a MtRollingFileManager.
         *
         * @param name The name of the entity to manage.
         * @param data  The data required to create the entity.
         * @return The MtRollingFileManager.
         */
        @Override
        public MtRollingFileManager createManager(final String name, final FactoryData data) {
            // A bufferSize of zero or less gives the parent no buffer at all; tenant buffers are
            // allocated separately in getByteBuffer and create.
            final ByteBuffer buffer = data.bufferSize > 0 ? ByteBuffer.wrap(new byte[data.bufferSize]) : null;
            // setFactoryData is chained here so the manager is never returned without its
            // FactoryData.
            return new MtRollingFileManager(null, null, null, data.append, false, data.createOnDemand,data.advertiseURI, data.layout,
                    data.filePermissions, data.fileOwner, data.fileGroup, data.writeHeader, buffer)
                    .setFactoryData(data);
        }
    }

    /**
     * The Factory data.
     */
    private static class FactoryData {
        /**
         * Appender settings captured once and reused by create for every tenant's child; fileName
         * and pattern serve as templates that LoggingServiceImpl turns into per-tenant names.
         */
        private final String fileName;
        private final String pattern;
        private final boolean append;
        private final boolean bufferedIO;
        private final int bufferSize;
        private final boolean immediateFlush;
        private final boolean createOnDemand;
        private final boolean writeHeader;
        private final String filePermissions;
        private final String fileOwner;
        private final String fileGroup;
        private final Configuration configuration;
        /**
         * Read only by extractSize for its maximum file size; it is not handed to the children as
         * is.
         */
        private final TriggeringPolicy policy;
        private final RolloverStrategy strategy;
        private final String advertiseURI;
        private final Layout<? extends Serializable> layout;

        public FactoryData(final String fileName, final String pattern, final boolean append, final boolean bufferedIO,
                           final TriggeringPolicy policy,
                           final RolloverStrategy strategy, final String advertiseURI,
                           final Layout<? extends Serializable> layout, final int bufferSize, final boolean immediateFlush,
                           final boolean createOnDemand, final boolean writeHeader,
                           final String filePermissions, final String fileOwner,final String fileGroup,final Configuration config) {
            this.fileName = fileName;
            this.pattern = pattern;
            this.append = append;
            this.bufferedIO = bufferedIO;
            this.bufferSize = bufferSize;
            this.policy = policy;
            this.strategy = strategy;
            this.advertiseURI = advertiseURI;
            this.layout = layout;
            this.immediateFlush = immediateFlush;
            this.createOnDemand = createOnDemand;
            this.writeHeader = writeHeader;
            this.filePermissions = filePermissions;
            this.fileOwner = fileOwner;
            this.fileGroup = fileGroup;
            this.configuration = config;
        }
    }
}
