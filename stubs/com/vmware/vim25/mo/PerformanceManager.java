// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Performance counters of the in-memory host. It keeps the five counters the program reads
 * (cpu.usage.average, cpu.usagemhz.average, mem.usage.average, disk.capacity.latest,
 * disk.used.latest) and answers a query with one sample per counter, computed from the entity's
 * inventory attributes ("cpuUsage" and "memUsage" in hundredths of a percent, "cpuMhz",
 * "capacity" and "used" in KB). An entity without "memUsage" has no memory series.
 */
public class PerformanceManager {

    private static final String[][] COUNTERS = {
            {"2", "cpu", "usage", "average", "cpuUsage", "1500"},
            {"6", "cpu", "usagemhz", "average", "cpuMhz", "800"},
            {"24", "mem", "usage", "average", "memUsage", null},
            {"281", "disk", "capacity", "latest", "capacity", "104857600"},
            {"283", "disk", "used", "latest", "used", "52428800"},
    };

    private final ServerConnection serverConnection;

    public PerformanceManager(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    public PerfCounterInfo[] getPerfCounter() {
        PerfCounterInfo[] result = new PerfCounterInfo[COUNTERS.length];
        for (int i = 0; i < COUNTERS.length; i++) {
            PerfCounterInfo info = new PerfCounterInfo();
            info.setKey(Integer.parseInt(COUNTERS[i][0]));
            info.setGroupInfo(description(COUNTERS[i][1]));
            info.setNameInfo(description(COUNTERS[i][2]));
            info.setRollupType(COUNTERS[i][3]);
            info.setLevel(1);
            result[i] = info;
        }
        return result;
    }

    public PerfEntityMetricBase[] queryPerf(PerfQuerySpec[] querySpecs) {
        List<PerfEntityMetricBase> result = new ArrayList<>();
        if (querySpecs == null) {
            return new PerfEntityMetricBase[0];
        }
        for (PerfQuerySpec spec : querySpecs) {
            VsphereInventory.EntityRecord entity = VsphereInventory.entity(serverConnection.getIp(), spec.getEntity().getValue());
            List<PerfMetricSeriesCSV> series = new ArrayList<>();
            for (PerfMetricId id : spec.getMetricId() == null ? new PerfMetricId[0] : spec.getMetricId()) {
                String[] counter = counter(id.getCounterId());
                String value = counter == null ? null : entity == null ? counter[5] : entity.attribute(counter[4], counter[5]);
                if (value == null) {
                    continue;
                }
                PerfMetricSeriesCSV csv = new PerfMetricSeriesCSV();
                csv.setId(id);
                csv.setValue(value);
                series.add(csv);
            }
            PerfEntityMetricCSV metric = new PerfEntityMetricCSV();
            metric.setEntity(spec.getEntity());
            metric.setSampleInfoCSV("20," + java.time.Instant.now());
            metric.setValue(series.toArray(new PerfMetricSeriesCSV[0]));
            result.add(metric);
        }
        return result.toArray(new PerfEntityMetricBase[0]);
    }

    private static String[] counter(int key) {
        for (String[] counter : COUNTERS) {
            if (Integer.parseInt(counter[0]) == key) {
                return counter;
            }
        }
        return null;
    }

    private static ElementDescription description(String key) {
        ElementDescription description = new ElementDescription();
        description.setKey(key);
        description.setLabel(key);
        return description;
    }
}
