package com.company.product.services.multitenancy.util.logging;

import java.io.Serializable;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Core;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * A rolling file appender with one file per tenant: the file name and pattern hold "MT_UUID", replaced by the
 * tenant of the thread that logs ({@link MtRollingFileManager}). The master tenant's file is opened on first use;
 * other tenants' files when the tenant is enabled ({@link #create(String)}) and closed when it is disabled.
 * <p>
 * In a log4j2 configuration: {@code <MtRollingFile name="..." fileName="logs/MT_UUID/main.log"
 * filePattern="logs/MT_UUID/main-%i.log">} with a layout, a size policy and a rollover strategy (the configuration
 * lists this package in its {@code packages} attribute).
 */
@Plugin(name = "MtRollingFile", category = Core.CATEGORY_NAME, elementType = Appender.ELEMENT_TYPE, printObject = true)
public class MtAppender extends AbstractOutputStreamAppender<MtRollingFileManager> {

    protected MtAppender(String name, Layout<? extends Serializable> layout, Filter filter, boolean ignoreExceptions,
                         boolean immediateFlush, MtRollingFileManager manager) {
        super(name, layout, filter, ignoreExceptions, immediateFlush, manager);
    }

    @PluginFactory
    public static MtAppender createAppender(
            @PluginAttribute("name") final String name,
            @PluginAttribute("fileName") final String fileName,
            @PluginAttribute("filePattern") final String filePattern,
            @PluginAttribute(value = "append", defaultBoolean = true) final boolean append,
            @PluginAttribute(value = "bufferedIO", defaultBoolean = true) final boolean bufferedIO,
            @PluginAttribute(value = "bufferSize", defaultInt = 8192) final int bufferSize,
            @PluginAttribute(value = "immediateFlush", defaultBoolean = true) final boolean immediateFlush,
            @PluginAttribute(value = "ignoreExceptions", defaultBoolean = true) final boolean ignoreExceptions,
            @PluginElement("Policy") TriggeringPolicy policy,
            @PluginElement("Strategy") RolloverStrategy strategy,
            @PluginElement("Layout") Layout<? extends Serializable> layout,
            @PluginElement("Filter") final Filter filter,
            @PluginConfiguration final Configuration configuration) {
        if (name == null || fileName == null || filePattern == null) {
            LOGGER.error("MtRollingFile needs a name, a fileName and a filePattern");
            return null;
        }
        if (layout == null) {
            layout = PatternLayout.createDefaultLayout(configuration);
        }
        if (policy == null) {
            policy = SizeBasedTriggeringPolicy.createPolicy("10 MB");
        }
        if (strategy == null) {
            strategy = DefaultRolloverStrategy.newBuilder().withConfig(configuration).build();
        }
        MtRollingFileManager manager = MtRollingFileManager.getFileManager(fileName, filePattern, append, bufferedIO,
                policy, strategy, null, layout, bufferSize, immediateFlush, false, true, null, null, null, configuration);
        if (manager == null) {
            return null;
        }
        return new MtAppender(name, layout, filter, ignoreExceptions, immediateFlush, manager);
    }

    @Override
    public void append(LogEvent event) {
        getManager().checkRollover(event);
        super.append(event);
    }

    /**
     * Opens the file of the tenant.
     */
    public void create(String tid) {
        getManager().create(tid);
    }

    /**
     * Closes the file of the tenant.
     */
    public void close(String tid) {
        getManager().close(tid);
    }
}
