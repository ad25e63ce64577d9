/*
 * Maps each monitored value to the vSphere counter or property it is read from and to the API that
 * reads it, and gives chart date ranges as millisecond spans. The collection code builds its
 * property list from getMetricName and keys each collected value by the enum constant's name.
 * Counter names are used in the "group.name.rollup" form, so a PERFORMANCE_MANAGER entry must
 * carry all three parts. PROPERTY_COLLECTOR entries instead carry a property path of the managed
 * object.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core;

/**
 * Constants of VMware monitoring: the metrics alert rules and charts use, how each one is read
 * from vSphere, and the date ranges charts offer.
 */
public final class VmwareMntConstants {

    /**
     * Private so the class is never instantiated; it only holds the nested enums.
     */
    private VmwareMntConstants() {
    }

    /**
     * Where a metric comes from: the PerformanceManager (a counter "group.name.rollup") or the
     * PropertyCollector (a property path of the managed object).
     */
    public enum METRIC_TYPE {
        PERFORMANCE_MANAGER,
        PROPERTY_COLLECTOR
    }

    /**
     * A monitored value. Data maps key values by the enum name; getMetricName is the vSphere
     * counter or property the value is read from.
     */
    public enum METRIC {
        /**
         * VM and host entries can share a counter name, as VM_AVERAGE_CPU_USAGE and
         * HOST_AVERAGE_CPU_USAGE both use cpu.usage.average. Only the enum name tells them apart,
         * so data mappings keyed by name stay distinct. The VM_, HOST_ and DS_ prefixes give the
         * object kind.
         */
        VM_STATE("runtime.powerState", METRIC_TYPE.PROPERTY_COLLECTOR),
        VM_AVERAGE_CPU_USAGE("cpu.usage.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        VM_AVERAGE_CPU_READY("cpu.ready.summation", METRIC_TYPE.PERFORMANCE_MANAGER),
        VM_AVERAGE_MEMORY_USAGE("mem.usage.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        VM_AVERAGE_MEMORY_BALLOON("mem.vmmemctl.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        VM_AVERAGE_MEMORY_SWAPPED("mem.swapped.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        VM_MEMORY_SIZE("config.hardware.memoryMB", METRIC_TYPE.PROPERTY_COLLECTOR),
        VM_GUEST_MEMORY_USAGE_SPACE("summary.quickStats.guestMemoryUsage", METRIC_TYPE.PROPERTY_COLLECTOR),
        /**
         * The property-collector path does not take this value from the retrieved table. It reads
         * it from the VM's guest info instead, so the value is an array rather than a number.
         */
        VM_GUEST_DISK_FREE_SPACE("guest.disk", METRIC_TYPE.PROPERTY_COLLECTOR),
        VM_DATASTORE_READ_RATE("virtualDisk.read.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        VM_DATASTORE_WRITE_RATE("virtualDisk.write.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        VM_NETWORK_TRANSMIT_RATE("net.transmitted.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        VM_NUMBER_OF_SNAPSHOT("snapshot.count", METRIC_TYPE.PROPERTY_COLLECTOR),
        VM_LATEST_SNAPSHOT_AGE("snapshot.latest.age", METRIC_TYPE.PROPERTY_COLLECTOR),
        VM_LATEST_SNAPSHOT_SIZE("snapshot.latest.size", METRIC_TYPE.PROPERTY_COLLECTOR),
        HOST_STATE("runtime.connectionState", METRIC_TYPE.PROPERTY_COLLECTOR),
        HOST_AVERAGE_CPU_USAGE("cpu.usage.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_AVERAGE_CPU_READY("cpu.ready.summation", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_AVERAGE_MEMORY_USAGE("mem.usage.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_AVERAGE_MEMORY_BALLOON("mem.vmmemctl.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_AVERAGE_MEMORY_SWAP_USED("mem.swapused.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_DATASTORE_READ_RATE("datastore.read.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_DATASTORE_WRITE_RATE("datastore.write.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_DATASTORE_MAXIMUM_READ_LATENCY("datastore.totalReadLatency.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_DATASTORE_MAXIMUM_WRITE_LATENCY("datastore.totalWriteLatency.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        /**
         * Uses the "latest" rollup rather than "average", so it reports the newest sample rather
         * than a mean.
         */
        HOST_DATASTORE_AVERAGE_HIGHEST_LATENCY("datastore.maxTotalLatency.latest", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_NETWORK_TRANSMIT_RATE("net.transmitted.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        DS_STATE("summary.accessible", METRIC_TYPE.PROPERTY_COLLECTOR),
        DS_CAPACITY("summary.capacity", METRIC_TYPE.PROPERTY_COLLECTOR),
        DS_FREE_SPACE("summary.freeSpace", METRIC_TYPE.PROPERTY_COLLECTOR),
        DS_PROVISIONED_RATE("summary.uncommitted", METRIC_TYPE.PROPERTY_COLLECTOR);

        /**
         * The vSphere counter or property path; it is also the key looked up in the property
         * collector's result table.
         */
        private final String metricName;
        private final METRIC_TYPE metricType;

        METRIC(String metricName, METRIC_TYPE metricType) {
            this.metricName = metricName;
            this.metricType = metricType;
        }

        public String getMetricName() {
            return metricName;
        }

        public METRIC_TYPE getMetricType() {
            return metricType;
        }
    }

    /**
     * The period a chart or report covers, ending now.
     */
    public enum MONITORING_DATE_FILTER {
        /**
         * The first factor is a long literal, so the whole product is computed in long arithmetic.
         * LAST_HOUR is 60 × 60 × 1000 = 3,600,000 ms.
         */
        LAST_HOUR(60L * 60 * 1000),
        LAST_DAY(24L * 60 * 60 * 1000),
        LAST_WEEK(7L * 24 * 60 * 60 * 1000),
        /**
         * A month here is a fixed 30 days, 2,592,000,000 ms, which already exceeds the int maximum
         * of 2,147,483,647.
         */
        LAST_MONTH(30L * 24 * 60 * 60 * 1000),
        /**
         * A fixed 365 days, 31,536,000,000 ms, with no leap-year day.
         */
        LAST_YEAR(365L * 24 * 60 * 60 * 1000);

        private final long periodMillis;

        MONITORING_DATE_FILTER(long periodMillis) {
            this.periodMillis = periodMillis;
        }

        public long getPeriodMillis() {
            return periodMillis;
        }
    }
}
