package com.company.product.services.event.core.operations;

import com.company.product.api.hypervisors.physical.bmr.dto.CreateBootableMediaRequestDto;
import com.company.product.api.hypervisors.physical.bmr.dto.GetIsoRequestDto;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.api.services.recovery.call.FileLevelRecoveryRequest;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.O365Item;
import com.company.product.hypervisors.shared.event.TransporterCannotBeUsedAlarm;
import com.company.product.hypervisors.shared.event.TransporterConfirmationAlarm;
import com.company.product.hypervisors.vmware.iofilter.event.SetupRtrServiceCompletedEvent;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.autoupdate.core.event.UpdateRemoteTransportersFinishedEvent;
import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.event.EventError365;
import com.company.product.services.backup.core.event.SavepointBulkRemovedEvent;
import com.company.product.services.backup.core.event.SavepointRemoveFailedEvent;
import com.company.product.services.backup.core.event.SavepointRemovedEvent;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.EventRenderingIntegration;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.events.dto.CifsExportJsonDto;
import com.company.product.services.exportbackup.core.events.dto.LocalExportJsonDto;
import com.company.product.services.exportbackup.core.events.dto.NfsExportJsonDto;
import com.company.product.services.flr.core.events.dto.DownloadRequestDto;
import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.PrettyDate;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.events.dto.SkippedJobRunEventInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobCannotLockEvent;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr10;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr13;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr14;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr4;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr5;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr7;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToHostConnectionsAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToTransporterConnectionAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableForVmAlarm;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.model.ProtectedUsageLimitInfo;
import com.company.product.services.licensing.events.JobLimitViolationHardAlarm;
import com.company.product.services.licensing.events.JobLimitViolationSoftAlarm;
import com.company.product.services.licensing.events.LicenseHasNotEnoughUnitsAlarm;
import com.company.product.services.licensing.events.LimitViolationHardAlarm;
import com.company.product.services.licensing.events.LimitVmProtectedViolationHardAlarm;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.licensing.license.exceptions.LicenseServiceException;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.DiskMountRequestDto;
import com.company.product.services.rts.rts.core.events.dto.ExchangeRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.FileRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.SqlRecoveryRequestDto;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.selfbackup.core.event.BackupSystemFinishedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStartedEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.clazz.ClassFilter;
import com.company.product.utils.clazz.ClassUtils;
import com.vmware.vapi.internal.util.StringUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Generated;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class GenerateSampleEventsOperation {
    @Autowired
    private GenericResolver gr;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;


    // hypervisor model classes are resolved by name at runtime
    private final boolean useVmware = true;
    private final Class<?> vmClass;
    private final Class<?> hostClass;
    private final Class<?> diClassVmware;
    private final Class<?> diClassHyperv;
    private final Class<?> diClass;
    private final Class<?> vmDiskClass;
    private final Class<?> vmNicClass;
    private final Class<?> vmVolumeClass;
    private final Class<?> eventRenderingIntegrationClass;
    private final Class<?> repoClass;
    private final Class<?> transporterClass;
    private final TypeInfo hostTypeInfo;

    private static class EventInfo {
        String id;
        boolean event;
        boolean notification;
        boolean alarm;

        @Override
        public String toString() {
            return "GenerateSampleEventsOperation.EventInfo(id=" + this.getId() + ", event=" + this.isEvent()
                    + ", notification=" + this.isNotification() + ", alarm=" + this.isAlarm() + ")";
        }

        @Generated
        public String getId() {
            return this.id;
        }

        @Generated
        public boolean isEvent() {
            return this.event;
        }

        @Generated
        public boolean isNotification() {
            return this.notification;
        }

        @Generated
        public boolean isAlarm() {
            return this.alarm;
        }

        @Generated
        public void setId(final String id) {
            this.id = id;
        }

        @Generated
        public void setEvent(final boolean event) {
            this.event = event;
        }

        @Generated
        public void setNotification(final boolean notification) {
            this.notification = notification;
        }

        @Generated
        public void setAlarm(final boolean alarm) {
            this.alarm = alarm;
        }

        @Override
        @Generated
        public boolean equals(final Object o) {
            if (o == this)
                return true;
            if (!(o instanceof EventInfo))
                return false;
            final EventInfo other = (EventInfo) o;
            if (!other.canEqual(this))
                return false;
            if (this.isEvent() != other.isEvent())
                return false;
            if (this.isNotification() != other.isNotification())
                return false;
            if (this.isAlarm() != other.isAlarm())
                return false;
            final Object this$id = this.getId();
            final Object other$id = other.getId();
            if (this$id == null ? other$id != null : !this$id.equals(other$id))
                return false;
            return true;
        }

        @Generated
        protected boolean canEqual(final Object other) {
            return other instanceof EventInfo;
        }

        @Override
        @Generated
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isEvent() ? 79 : 97);
            result = result * PRIME + (this.isNotification() ? 79 : 97);
            result = result * PRIME + (this.isAlarm() ? 79 : 97);
            final Object $id = this.getId();
            result = result * PRIME + ($id == null ? 43 : $id.hashCode());
            return result;
        }

        @Generated
        public EventInfo(final String id, final boolean event, final boolean notification, final boolean alarm) {
            this.id = id;
            this.event = event;
            this.notification = notification;
            this.alarm = alarm;
        }
    }

    public GenerateSampleEventsOperation() throws ClassNotFoundException {
        vmClass = Class
                .forName("com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine");
        hostClass = Class.forName("com.company.product.hypervisors.vmware.discovery.core.model.EsxHost");
        diClassVmware = Class.forName(
                "com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem");
        diClassHyperv = Class.forName(
                "com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem");
        diClass = diClassVmware;
        vmDiskClass = Class.forName("com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk");
        vmNicClass = Class.forName("com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic");
        vmVolumeClass = Class.forName("com.company.product.hypervisors.physical.discovery.core.model.Volume");
        eventRenderingIntegrationClass = Class.forName("com.company.product.hypervisors.vmware.event.VmwareEventRenderingIntegration");
        repoClass = Class.forName("com.company.product.services.backup.repository.model.BackupRepository");
        transporterClass = Class.forName("com.company.product.services.transporter.transporterHost.model.TransporterHost");
        hostTypeInfo = InventoryTypeService.getTypeInfo(hostClass);
    }

    public void run() throws EventServiceException {
        try {
            Map<Class<?>, EventInfo> metadata = collectEventClassCandidates();
            alerter.l7info("services.event.sample.start", new Object[]{metadata.size(),
                    metadata.values().stream()
                            .map(EventInfo::getId)
                            .sorted(String::compareToIgnoreCase)
                            .collect(Collectors.joining(", "))});
            var eventInstances = new List[1];
            gr.read(() -> {
                eventInstances[0] = createEvents(metadata.keySet());
            });
            saveEvents(eventInstances, metadata);
            alerter.l7info("services.event.sample.finish", new Object[]{eventInstances[0].size()});

        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    private void saveEvents(List<BasicEvent>[] eventInstances, Map<Class<?>, EventInfo> metadata) {
        try {
            alerter.suspendListeners();
            for (BasicEvent event : eventInstances[0]) {
                EventInfo info = metadata.get(event.getClass());
                if (info.event) {
                    alerter.eventInfo(EventConstants.SOURCE.DEFAULT, event);
                } else if (info.alarm) {
                    alerter.alarmError(EventConstants.SOURCE.DEFAULT, event);
                } else {
                    alerter.alarmWarning(EventConstants.SOURCE.DEFAULT, event);
                }
            }
        } finally {
            alerter.resumeListeners();
        }
    }

    private List<BasicEvent> createEvents(Collection<Class<?>> sourceClasses) throws Exception {
        List<Class<?>> eventClasses = new ArrayList<>(sourceClasses);
        eventClasses.sort(Comparator.comparing(Class::getSimpleName));

        Map<Class<?>, Identifiable> databaseEntitiesCache = new HashMap<>();
        Map<Class<?>, Object> otherEntitiesCache = createDummyCache();

        List<BasicEvent> events = new ArrayList<>(100);
        int skipped = 0;

        for (Class<?> eventClass : eventClasses) {

            // one event per public constructor
            Constructor<?>[] ctors = eventClass.getConstructors();
            for (Constructor<?> ctor : ctors) {
                Object[] args = createEventParameterValues(eventClass, ctor.getParameterTypes(), databaseEntitiesCache, otherEntitiesCache);

                // if a required entity cannot be resolved, just skip the event i.e. do not publish.
                if (args == null) {
                    skipped++;
                    continue;
                }

                // create event with args
                try {
                    events.add((BasicEvent) ctor.newInstance(args));
                } catch (Throwable t) {
                    alerter.l7error("services.event.sample.failed", new Object[]{eventClass, StringUtils.join(args, ",")});
                    throw t;
                }
            }
        }

        if (skipped > 0) {
            alerter.l7info("services.event.sample.skipped", new Object[]{skipped});
        }

        return events;
    }

    private Map<Class<?>, EventInfo> collectEventClassCandidates() throws IOException, ClassNotFoundException {
        String className = getClass().getName();
        String name = className.substring(0, StringUtils.ordinalIndexOf(className, ".", 3)); // find 3rd '.'
        Map<Class<?>, EventInfo> result = new HashMap<>();
        ClassUtils.getClasses(name, true, new ClassFilter[]{new ClassFilter() {
            @Override
            public Boolean isValidClass(Class clazz) {
                try {
                    Annotation annotation = clazz.getAnnotation(EventObject.class);
                    if (annotation != null && !((EventObject) annotation).isTransient()) {
                        boolean isEvent = Arrays.asList(((EventObject) annotation).supportedSeverities()).contains(PlatformEventConstants.SEVERITY.INFO);
                        boolean canBeNotification = Arrays.asList(((EventObject) annotation).supportedSeverities()).contains(PlatformEventConstants.SEVERITY.WARNING);
                        boolean canBeAlarm = Arrays.asList(((EventObject) annotation).supportedSeverities()).contains(PlatformEventConstants.SEVERITY.ERROR);
                        String id = ((EventObject) annotation).id();
                        result.put(clazz, new EventInfo(id, isEvent, canBeNotification, canBeAlarm));
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }

                return false;
            }
        }});

        return result;
    }

    // builds constructor arguments for an event class; returns null if a required entity is not available.
    private Object[] createEventParameterValues(
            Class<?> eventClass,
            Class<?>[] parameters,
            Map<Class<?>, Identifiable> databaseEntitiesCache,
            Map<Class<?>, Object> otherEntitiesCache) {
        Object[] args = new Object[parameters.length];

        for (int i = 0; i < parameters.length; i++) {
            // arrays and lists are resolved by element type and wrapped at the end
            boolean isArray = parameters[i].isArray();
            boolean isList = List.class.isAssignableFrom(parameters[i]) ||
                    Collection.class.isAssignableFrom(parameters[i]);
            boolean isMap = Map.class.isAssignableFrom(parameters[i]);

            Class<?> parameterClass;
            if (isArray) {
                parameterClass = parameters[i].getComponentType();
            } else if (isList) {
                // use the generic supertype if present, otherwise the known element type per event class.
                ParameterizedType genericSuperclass = (ParameterizedType) parameters[i].getGenericSuperclass();
                if (genericSuperclass == null || genericSuperclass.getActualTypeArguments().length == 0) {
                    parameterClass = resolveListType(eventClass, i);
                } else {
                    parameterClass = (Class<?>) genericSuperclass.getActualTypeArguments()[0];
                }
            } else {
                parameterClass = parameters[i];
            }

            // db records => use existing ones from db.
            if (isDatabaseEntityClass(parameterClass)) {
                Class<?> targetClass = resolveClassName(parameterClass, eventClass);
                if (targetClass == null) {
                    logWarning(eventClass, parameterClass);
                    return null;
                }
                Identifiable entity = resolveEntity(eventClass, targetClass, databaseEntitiesCache);
                if (entity == null) {
                    logWarning(eventClass, targetClass);
                    return null;
                }

                args[i] = wrapListValue(entity, parameterClass, isList, isArray);
            }

            // account info => current account
            else if (AccountInfo.class.isAssignableFrom(parameterClass)) {
                args[i] = BasicAccountInfo.createCurrent();
            }

            // discovery item info => built from an existing discovery item
            else if (DiscoveryItemEventInfo.class.isAssignableFrom(parameterClass)) {
                Identifiable entity = resolveEntity(eventClass, diClass, databaseEntitiesCache);
                if (entity == null) {
                    logWarning(eventClass, diClass);
                    return null;
                }
                args[i] = new DiscoveryItemEventInfo().setName(entity.getName()).setTitle(getString()).setItemType(getString());
            }

            // branding resolver => injected bean
            else if (BrandingResolver.class.equals(parameterClass)) {
                args[i] = brandingResolver;
            }

            // type info => host type
            else if (TypeInfo.class.equals(parameterClass)) {
                args[i] = wrapListValue(hostTypeInfo, parameterClass, isList, isArray);
            }

            // not available item => built from an existing host record
            else if (NotAvailableItemInfo.class.equals(parameterClass)) {
                Identifiable entity = resolveEntity(eventClass, hostClass, databaseEntitiesCache);
                if (entity == null) {
                    logWarning(eventClass, hostClass);
                    return null;
                }
                NotAvailableItemInfo itemInfo = new NotAvailableItemInfo(entity, Hierarchical.CONDITION.INACCESSIBLE);
                args[i] = wrapListValue(itemInfo, parameterClass, isList, isArray);
            }

            // if events rendering integration, find db item and return from there
            else if (JobTypeDescriptor.class.equals(parameterClass)) {
                EventRenderingIntegration integration = (EventRenderingIntegration) context.getBean(eventRenderingIntegrationClass);
                Identifiable entity = resolveEntity(eventClass, vmClass, databaseEntitiesCache);
                if (entity == null) {
                    logWarning(eventClass, vmClass);
                    return null;
                }
                args[i] = integration.describe(EventConstants.ACTIVITY.BACKUP, InventoryTypeService.toVid(entity));
            }

            // if enum, pick a value per event class
            else if (parameterClass.isEnum()) {
                Object value = createEnumValue(eventClass, parameterClass);
                args[i] = wrapListValue(value, parameterClass, isList, isArray);
            }

            // throwable => dummy exception
            else if (Throwable.class.isAssignableFrom(parameterClass)) {
                args[i] = wrapListValue(new Exception("dummy error"), parameterClass, isList, isArray);
            }

            // for now only transporter
            else if (TransporterDetectionResponse.Verdict.class.isAssignableFrom(parameterClass)) {
                Identifiable entity = resolveEntity(eventClass, transporterClass, databaseEntitiesCache);
                if (entity == null) {
                    logWarning(eventClass, transporterClass);
                    return null;
                }
                TransporterDetectionResponse.Verdict verdict = TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(
                        (TransporterHost) entity, TransporterDetectionResponse.REASON.CANNOT_PING);
                args[i] = wrapListValue(verdict, parameterClass, isList, isArray);
            } else if (RunSiteRecoveryActionResponse.Verdict.class.isAssignableFrom(parameterClass)) {
                RunSiteRecoveryActionResponse.Verdict verdict = new RunSiteRecoveryActionResponse.Verdict(getString(), getString());
                args[i] = wrapListValue(verdict, parameterClass, isList, isArray);

            } else if (ProtectedUsageLimitInfo.class.isAssignableFrom(parameterClass)) {
                ProtectedUsageLimitInfo value = new ProtectedUsageLimitInfo(1, 10, AllocationInfo.UNIT_TYPE.VM);
                args[i] = wrapListValue(value, parameterClass, isList, isArray);

            } else if (FileLevelRecoveryRequest.class.isAssignableFrom(parameterClass)) {
                FileLevelRecoveryRequest value = new FileLevelRecoveryRequest();
                args[i] = wrapListValue(value, parameterClass, isList, isArray);

            } else if (IoFilterDeploymentInfoDto.class.isAssignableFrom(parameterClass)) {
                IoFilterDeploymentInfoDto value = new IoFilterDeploymentInfoDto();
                args[i] = wrapListValue(value, parameterClass, isList, isArray);

            }

            // transporter map: a transporter mapped to a list holding itself
            else if (isMap && eventClass.equals(NoTransporterToTransporterConnectionAlarm.class)) {
                Identifiable entity = resolveEntity(eventClass, transporterClass, databaseEntitiesCache);
                if (entity == null) {
                    logWarning(eventClass, transporterClass);
                    return null;
                }
                args[i] = CollectionUtils.map(new Object[]{entity, CollectionUtils.arl(new Identifiable[]{entity})});

            }

            // if simple type, return default value
            else if (String.class.isAssignableFrom(parameterClass)) {
                args[i] = wrapListValue(getString(), parameterClass, isList, isArray);
            } else if (Long.class.equals(parameterClass) || long.class.equals(parameterClass)) {
                args[i] = wrapListValue(nextLong(), parameterClass, isList, isArray);
            } else if (Integer.class.equals(parameterClass) || int.class.equals(parameterClass)) {
                args[i] = wrapListValue(nextInt(), parameterClass, isList, isArray);
            } else if (Double.class.equals(parameterClass) || double.class.equals(parameterClass)) {
                args[i] = wrapListValue(nextDouble(), parameterClass, isList, isArray);
            } else if (Float.class.equals(parameterClass) || float.class.equals(parameterClass)) {
                args[i] = wrapListValue(nextFloat(), parameterClass, isList, isArray);
            } else if (Boolean.class.equals(parameterClass) || boolean.class.equals(parameterClass)) {
                args[i] = wrapListValue(true, parameterClass, isList, isArray);
            } else if (DateTime.class.equals(parameterClass)) {
                args[i] = wrapListValue(DateTime.now(), parameterClass, isList, isArray);
            } else if (Object.class.equals(parameterClass)) {
                args[i] = wrapListValue(getString(), parameterClass, isList, isArray);
            }

            // if not simple type, use a predefined dummy value.
            else if (otherEntitiesCache.containsKey(parameterClass)) {
                args[i] = otherEntitiesCache.get(parameterClass);
            }

            // if not simple and new type, not supported
            else {
                throw new FeatureNotSupportedException(eventClass + ": unsupported parameter type: " + parameterClass);
            }
        }

        return args;
    }

    private boolean isDatabaseEntityClass(Class<?> parameterClass) {
        return Identifiable.class.isAssignableFrom(parameterClass) ||
                O365Item.class.isAssignableFrom(parameterClass);
    }

    private Object createEnumValue(Class<?> eventClass, Class<?> parameterClass) {
        Object[] enumConstants = parameterClass.getEnumConstants();

        // manual matrix
        if (eventClass.equals(JobLimitViolationSoftAlarm.class) || eventClass.equals(JobLimitViolationHardAlarm.class)) {
            return enumConstants[0];
        } else if (eventClass.equals(JobCannotLockEvent.class)) {
            return LockingConstants.LOCK_REASON.CREATE;
        } else if (eventClass.equals(SetupRtrServiceCompletedEvent.class)) {
            return Activity.STATUS.COMPLETED;
        } else if (eventClass.equals(TransporterConfirmationAlarm.class)) {
            return CommonConstants.CONFIRM_REASON.UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER;
        } else if (eventClass.equals(LimitViolationHardAlarm.class)) {
            return AllocationInfo.UNIT_TYPE.VM;
        }

        // else last generic
        return enumConstants[enumConstants.length - 1];
    }

    private Object wrapListValue(Object value, Class<?> parameterClass, boolean isList, boolean isArray) {
        if (isList) {
            return CollectionUtils.arl(new Object[]{value});
        }

        if (isArray) {
            Object[] array = (Object[]) Array.newInstance(parameterClass, 1);
            array[0] = value;
            return array;
        }

        return value;
    }

    private Class<?> resolveListType(Class<?> eventClass, int position) {
        Class<?> clazz = null;

        if (eventClass.equals(UpdateRemoteTransportersFinishedEvent.class)
                || eventClass.equals(NoTransportersAvailableForVmAlarm.class)) {
            clazz = TransporterHost.class;
        } else if (eventClass.equals(BackupSystemStartedEvent.class)
                || eventClass.equals(BackupSystemFinishedEvent.class)) {
            clazz = BackupRepository.class;
        } else if (eventClass.equals(NoTransportersAvailableAlarm.class)
                || eventClass.equals(NoTransporterToHostConnectionsAlarm.class)) {
            clazz = TransporterDetectionResponse.Verdict.class;
        } else if (eventClass.equals(AlarmSr4.class)
                || eventClass.equals(AlarmSr5.class)
                || eventClass.equals(AlarmSr7.class)
                || eventClass.equals(AlarmSr10.class)
                || eventClass.equals(AlarmSr13.class)
                || eventClass.equals(AlarmSr14.class)) {
            clazz = RunSiteRecoveryActionResponse.Verdict.class;
        } else if (eventClass.equals(JobCannotLockEvent.class)) {
            clazz = LockingConstants.LOCK_REASON.class;
        } else if (eventClass.equals(LicenseHasNotEnoughUnitsAlarm.class)) {
            clazz = ProtectedUsageLimitInfo.class;
        } else if ((eventClass.equals(SavepointBulkRemovedEvent.class)
                || (eventClass.equals(SavepointRemovedEvent.class) && position == 0)
                || (eventClass.equals(SavepointRemoveFailedEvent.class) && position == 0))) {
            clazz = Savepoint.class;
        } else if (eventClass.equals(BackupObjectBulkRemovedEvent.class)) {
            clazz = position == 0 ? BackupObject.class : Long.class;
        } else if (eventClass.equals(EventError365.class)) {
            clazz = BackupObject.class;
        } else if (eventClass.equals(LimitViolationHardAlarm.class)
                || eventClass.equals(LimitVmProtectedViolationHardAlarm.class)) {
            clazz = Job.class;
        }

        // for unmatched lists, return strings
        return clazz == null ? String.class : clazz;
    }

    private Map<Class<?>, Object> createDummyCache() throws LicenseServiceException {
        // dummy values for parameter types that are neither db entities nor simple types
        return CollectionUtils.map(new Object[]{SessionRequestDto.class, null,
                ExportRequestDto.class, null,
                AgentSessionRequestDto.class, null,
                MsAdRecoveryRequestDto.class, null,
                DownloadRequestDto.class, null,
                ForwardRequestDto.class, null,
                NasRecoveryRequest.class, null,
                DiskMountRequestDto.class, null,
                ExchangeRecoveryRequestDto.class, null,
                LocalExportJsonDto.class, new LocalExportJsonDto().setFormat(ExportBackupConstants.FORMAT.VMDK),
                CifsExportJsonDto.class, new CifsExportJsonDto().setPath("c:/").setFormat(ExportBackupConstants.FORMAT.VMDK),
                SqlRecoveryRequestDto.class, null,
                FileRecoveryRequestDto.class, null,
                Office365RecoveryRequest.class, null,
                NfsExportJsonDto.class, new NfsExportJsonDto().setPath("c:/").setFormat(ExportBackupConstants.FORMAT.VMDK),
                I18nKey.class, createI18nKey(),
                CreateBootableMediaRequestDto.class, null,
                GetIsoRequestDto.class, null,
                ScanDiskResponse.ScanLog.class, new ScanDiskResponse.ScanLog(getString(), getString(), getString(), getString(), Collections.emptyList()),
                ProductLicense.class, licenseService.getActiveProductLicense(),
                TenantDataCollectInfo.class, new TenantDataCollectInfo(nextLong(), getString()),
                PrettyDate.class, new PrettyDate(DateTime.now(), LocaleUtils.getTimestampFormat3(), LocaleUtils.getTimestampFormat3En()),
                SkippedJobRunEventInfo.class, null
        });
    }

    private I18nKey createI18nKey() {
        return new I18nKey() {
            @Override
            public String key() {
                return "services.event.sample.i18n.key";
            }

            @Override
            public Object[] arguments() {
                return new Object[0];
            }

            @Override
            public String toString() {
                return Lang.get("services.event.sample.i18n.key", new Object[0]);
            }

            @Override
            public String toEnglishString() {
                return Lang.get("services.event.sample.i18n.key", new Object[0]);
            }

            @Override
            public String getEnglish(Object[] newArguments) {
                return Lang.get("services.event.sample.i18n.key", new Object[0]);
            }

            @Override
            public String get(Object[] newArguments) {
                return Lang.get("services.event.sample.i18n.key", new Object[0]);
            }
        };
    }

    private static String getString() {
        return "RND_" + RandomStringUtils.insecure().nextPrint(5);
    }

    private Class<?> resolveClassName(Class<?> parameterClass, Class<?> eventClass) {
        // map base types and interfaces to concrete entity classes
        if (parameterClass.equals(Identifiable.class) || parameterClass.equals(VirtualMachine.class)) {
            return vmClass;
        } else if (parameterClass.equals(ItemMonitorable.class)) {
            return vmClass;
        } else if (parameterClass.equals(DiscoveryItem.class)) {
            if (eventClass.equals(TransporterConfirmationAlarm.class)) {
                return diClassHyperv;
            } else {
                return diClass;
            }
        } else if (parameterClass.equals(StorageType.class)) {
            return repoClass;
        } else if (parameterClass.equals(SourceObject.class)) {
            return JobObject.class;
        } else if (parameterClass.equals(VmVirtualDisk.class)) {
            return vmDiskClass;
        } else if (parameterClass.equals(VmVirtualNic.class)) {
            return vmNicClass;
        } else if (parameterClass.equals(Volume.class)) {
            return vmVolumeClass;
        } else if (parameterClass.equals(O365Item.class)) {
            return ExchangeMailbox.class;
        }
        // other interfaces have no known implementation here
        else if (parameterClass.isInterface()) {
            throw new FeatureNotSupportedException(eventClass + ": unsupported parameter type: " + parameterClass);
        }
        return parameterClass;
    }

    private Identifiable resolveEntity(Class<?> eventClass, Class<?> targetClass, Map<Class<?>, Identifiable> cache) {
        if (eventClass.equals(TransporterCannotBeUsedAlarm.class)) {
            return (Identifiable) gr.getSingleByAttribute(targetClass, null,
                    new Object[]{"type", TransporterHost.TYPE.VMAGENT});
        }

        Identifiable entity;
        if (cache.containsKey(targetClass)) {
            entity = cache.get(targetClass);
        } else {
            ListResult result = gr.getList(targetClass, Filter.create().withRange(0, 1));
            List<?> list = result.getList();
            if (list.isEmpty()) {
                return null;
            }

            entity = (Identifiable) list.getFirst();
            cache.put(targetClass, entity);
        }
        return entity;
    }

    private void logWarning(Class<?> eventClass, Class<?> targetClass) {
        alerter.l7warn("services.event.sample.skipping", new Object[]{eventClass, targetClass});
    }

    private static int nextInt() {
        return RandomUtils.insecure().randomInt();
    }

    private static long nextLong() {
        return RandomUtils.insecure().randomLong();
    }

    private static float nextFloat() {
        return RandomUtils.insecure().randomFloat();
    }

    private static double nextDouble() {
        return RandomUtils.insecure().randomFloat();
    }
}
