package com.company.product.services.monitoring.metric.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Runs the periodic data collection of each monitored discovery item: one task per item (by
 * tenant and vid), every {@link #COLLECTION_MINUTES} minutes, as the tenant's system account.
 */
@Service
public class MonitoringOperationManageService {

    /** How often the data of a discovery item is collected. */
    public static final int COLLECTION_MINUTES = 5;

    /**
     * One collection run of a discovery item (implemented by each hypervisor type).
     */
    public interface CollectOperation {
        void collect(DiscoveryItem discoveryItem) throws Exception;
    }

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /** Task uuid by tenant and discovery item vid. */
    private final Map<String, String> tasks = new ConcurrentHashMap<>();

    /**
     * Starts (or keeps) the periodic collection of the discovery item.
     */
    public void start(DiscoveryItem discoveryItem, CollectOperation operation) {
        String tid = MultitenancyInfoService.getTenantIdentifier();
        String key = key(tid, discoveryItem);
        synchronized (tasks) {
            if (tasks.containsKey(key)) {
                return;
            }
            String name = Lang.get("monitoring.service.data.collection.task", discoveryItem.getName()) + " " + key;
            Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE,
                    COLLECTION_MINUTES, null).runNow().beSilent();
            tasks.put(key, schedule.getUuid());
            taskExecutorService.queueUnique(name, BasicAccountInfo.createSystem(tid), schedule, (TaskClosure) factory -> {
                try {
                    operation.collect(discoveryItem);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        }
    }

    /**
     * Stops the periodic collection of the discovery item (nothing when none runs).
     */
    public void stop(DiscoveryItem discoveryItem) {
        String key = key(MultitenancyInfoService.getTenantIdentifier(), discoveryItem);
        synchronized (tasks) {
            String uuid = tasks.remove(key);
            if (uuid != null) {
                taskExecutorService.removeTask(uuid);
            }
        }
    }

    /**
     * Stops every collection of a tenant.
     */
    public void stopAll(String tid) {
        String prefix = tid + "/";
        synchronized (tasks) {
            tasks.entrySet().removeIf(entry -> {
                if (entry.getKey().startsWith(prefix)) {
                    taskExecutorService.removeTask(entry.getValue());
                    return true;
                }
                return false;
            });
        }
    }

    private static String key(String tid, DiscoveryItem discoveryItem) {
        return tid + "/" + InventoryTypeService.toVid(discoveryItem);
    }
}
