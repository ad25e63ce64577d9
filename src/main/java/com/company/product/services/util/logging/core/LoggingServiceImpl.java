/*
 * Manages Log4j appenders at runtime: it sets a configurable maxIndex on each rolling file
 * strategy and opens or closes per-tenant log outputs as tenants are enabled, disabled or removed.
 * At start-up init applies the stored setting, and later changes arrive through onSettingChanged;
 * both routes go through applyMaxIndexSetting. The first time an appender's maxIndex is
 * overwritten, its original value is saved under the appender's hash code so that a later reset
 * can restore it. LOCK guards that map and the reflective writes. The tenant hooks skip the master
 * tenant and act on every MtAppender in the current logger context.
 */
package com.company.product.services.util.logging.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.logging.MtAppender;
import com.company.product.services.multitenancy.util.logging.MtRollingFileManager;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.LoggingServiceException;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.OutputStreamManager;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LoggingServiceImpl extends AbstractLoggingService implements TenantLifecycleAware {
	
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
	
	@Autowired
	@Qualifier("AlerterMain") 
	private Alerter alerter;
	
	/**
	 * A setting value of 0 does not set a new maxIndex; it restores the values that were read from
	 * the log4j configuration.
	 */
	private static final int USE_DEFAULT_VALUES = 0;
	
	/**
	 * The lock is static, so modify and reset are serialised across every instance, and both read
	 * and write maxIndexDefaultValue only while holding it.
	 */
	private static final Object LOCK = new Object();
	
	/**
	 * Maps an appender's hashCode to the maxIndex its DefaultRolloverStrategy had before the first
	 * change. Entries are only ever added, so repeated changes keep the value seen first.
	 */
	private final Map<Integer, Integer> maxIndexDefaultValue = new HashMap<>();


	@PostConstruct
	public void init() {
		alerter.addListenersForInstance(this);
		// Passing null makes applyMaxIndexSetting read the current value from SettingsService
		// rather than from an event.
		applyMaxIndexSetting(null);
	}
	
	@EventListener
	private void onSettingChanged(SettingChangedEvent event) {
		// Every setting change reaches this method, but only the maxIndex key is acted on.
		if (!event.is("system.logging.max.index")) {
			return;
		} 
		// Integer.valueOf throws NumberFormatException on a non-numeric new value before anything
		// is applied.
		applyMaxIndexSetting(Integer.valueOf(event.getNewValue()));
	}
	
	private void applyMaxIndexSetting(@N Integer value) {
		// The body runs inside a RunAsClosure through runAsMasterSystemNoException, which lets
		// execute declare checked exceptions from the modify and reset calls.
		new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				Integer valueToSet = value == null ? settingsService.getIntegerValue("system.logging.max.index") : value;
				// Example: a stored value of 0 restores the saved defaults, while 5 sets maxIndex
				// to 5 on every DefaultRolloverStrategy.
				if (valueToSet == USE_DEFAULT_VALUES) {
					resetMaxIndexOfRolloverStrategy();
					alerter.l7info("services.logging.max.index.reset");
				} else {
					modifyMaxIndexOfRolloverStrategy(valueToSet);
					alerter.l7info("services.logging.max.index.applied", valueToSet);
				}
				return null;
			}
		}.runAsMasterSystemNoException();
	}

	public static void setup() {
		// The Main and Exception loggers are looked up only after setupLog4j has loaded this
		// configuration, so they come from it.
		setupLog4j("config/log4j2.xml", "System.out", "System.err");
		
		AlerterImpl.setDefaultLoggerStatic(getLoggerByName("Main"));
		AlerterImpl.setExceptionLoggerStatic(getLoggerByName("Exception"));
	}

	public static String getLogPath() {
		return "logs";
	}

	public static String getMasterTenantLogPath() {
		// The master tenant's logs go under tid "0", giving "logs/0".
		return getTenantLogPath("0");
	}
	
	public static String getTenantLogPath(String tid) {
		// Example: tid "abc" gives "logs/abc". A forward slash is used on every platform.
		return "logs/" + tid;
	}
	
	public static String getFileNameForTenant(String fileName, String tid) {
		// Replaces every MT_UUID placeholder. Example: "app-MT_UUID.log" with tid "abc" gives
		// "app-abc.log".
		return fileName.replace("MT_UUID", tid);
	}


	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		if (request.isMasterTenant()) {
			return;
		}
		 
		// For each multitenant appender, create is called with the tenant id; appenders of other
		// types are left alone.
		Collection<Appender> allAppenderMap = getAllAppenders();
		for (Appender appender : allAppenderMap) {
			if (appender instanceof MtAppender) {
				((MtAppender) appender).create(request.getTid());
			}
		}
	}
	


	@Override
	public void tenantDisable(TenantLifecycleRequest request) throws Exception {
		if (request.isMasterTenant()) {
			return;
		}
		// Disabling closes the tenant's outputs but keeps its files on disk.
		closeLogging(request.getTid(), false);
	}

	@Override
	public void tenantRemove(TenantRemoveLifecycleRequest request) {
		if (request.isMasterTenant()) {
			return;
		}
		// Removal closes the tenant's outputs the same way and, when the request is a destroy,
		// also deletes the tenant's log folder.
		closeLogging(request.getTid(), request.isDestroy());
	}
	
	/**
	 * Sets the maxIndex value in RollingFileAppender of log4j config.
	 * @param maxIndex
	 * @throws LoggingServiceException
	 */
	public void modifyMaxIndexOfRolloverStrategy(int maxIndex) throws LoggingServiceException {

		try {
			synchronized (LOCK) {
				Collection<Appender> appenders = getAllAppenders();
				for (Appender appender : appenders) {
					if (!(appender instanceof MtAppender)) {
						continue;
					}
					MtAppender mtAppender = (MtAppender) appender;
					OutputStreamManager manager = mtAppender.getManager();
					
					// An MtAppender with any other manager type aborts the whole loop. Appenders
					// earlier in the collection keep the new value, and later ones stay unchanged.
					if (!(manager instanceof MtRollingFileManager)) {
						throw new FeatureNotSupportedException("cannot process unknown managers");
					}
					MtRollingFileManager asRollingFileManager = (MtRollingFileManager) manager;
					RolloverStrategy strategy = asRollingFileManager.getStrategy();
					
					if (strategy instanceof DefaultRolloverStrategy) {
						
						// maxIndex is private in DefaultRolloverStrategy, so it is changed on the
						// live strategy through reflection. Strategies of other types are skipped.
						Field maxIndexField = DefaultRolloverStrategy.class.getDeclaredField("maxIndex");
						maxIndexField.setAccessible(true); //to access to a private field
						
						// Only the first change records a default. Example: config 20, set 5, then
						// set 10; the map still holds 20.
						if (!maxIndexDefaultValue.containsKey(appender.hashCode())) {
							maxIndexDefaultValue.put(appender.hashCode(), (Integer) maxIndexField.get(strategy));
						}
						maxIndexField.set(strategy, maxIndex);
					}
				}
			}

		} catch (Throwable t) {
			// Any Throwable, including reflection errors, reaches callers as
			// LoggingServiceException.
			throw new LoggingServiceException(t);
		}
		
	}

	/**
	 * Rollback to the default maxIndex value in RollingFileAppender, specified in log4j config.
	 * @throws LoggingServiceException
	 */
	public void resetMaxIndexOfRolloverStrategy() throws LoggingServiceException {
		
		try {
			synchronized (LOCK) {
				// An empty map means modify has not run yet, so there is nothing to restore.
				if(maxIndexDefaultValue.isEmpty()) {
					return; //not previously modified
				}
				
				Collection<Appender> appenders = getAllAppenders();
				for (Appender appender : appenders) {
					if (!(appender instanceof MtAppender)) {
						continue;
					}
					MtAppender mtAppender = (MtAppender) appender;
					OutputStreamManager manager = mtAppender.getManager();
					
					if (!(manager instanceof MtRollingFileManager)) {
						throw new FeatureNotSupportedException("cannot process unknown managers");
					}
					
					MtRollingFileManager asRollingFileManager = (MtRollingFileManager) manager;
					RolloverStrategy strategy = asRollingFileManager.getStrategy();
					
					if (strategy instanceof DefaultRolloverStrategy) { 
						
						Integer defaultValue = maxIndexDefaultValue.get(appender.hashCode());
						// An appender whose hash code has no saved entry keeps its current
						// maxIndex.
						if(defaultValue == null) {
							continue; //not previously modified
						}
						Field maxIndexField = DefaultRolloverStrategy.class.getDeclaredField("maxIndex");
						maxIndexField.setAccessible(true); //to access to a private field;
						maxIndexField.set(strategy, defaultValue);
					}
				}
			}

		} catch (Throwable t) {
			throw new LoggingServiceException(t);
		}
	}

	private void closeLogging(String tid, boolean removeFilesToo) {
		// The master tenant is also skipped here, whichever hook calls this method.
		if (MultitenancyInfoService.isMasterTenant(tid)) {
			return;
		}
		Collection<Appender> allAppenderMap = getAllAppenders();
		for (Appender appender : allAppenderMap) {
			if (appender instanceof MtAppender) {
				((MtAppender) appender).close(tid);
			}
		}
		if (removeFilesToo) {
			// deleteQuietly ignores failures and a missing folder. The path matches
			// getTenantLogPath except that it uses the platform separator.
			FileUtils.deleteQuietly(new File("logs" + File.separator + tid));
		}
	}
	
	private Collection<Appender> getAllAppenders() {
		// getContext(false) returns the current context, and its appenders are read again on every
		// call, so a reconfiguration is picked up the next time.
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		return ctx.getConfiguration().getAppenders().values();
	}

}
