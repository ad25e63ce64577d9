/*
 * Pairs a source and a target transporter host with a float cost and orders such pairs by that
 * cost, so sorting a list of paths or polling a priority queue of them yields the cheapest first.
 * Whether both ends are the same transporter is judged by host id, not by object reference.
 */
package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class DataPath implements Comparable<DataPath>
{

    private TransporterHost source;
    private TransporterHost target;
    private float cost;


    public DataPath(TransporterHost source, TransporterHost target, float cost) {
        this.source = source;
        this.target = target;
        this.cost = cost;
    }

    /**
     * Compares ids with equals, so two distinct TransporterHost objects carrying the same id count
     * as the same transporter.
     */
    public boolean isSameTransporter() {
        return source.getId().equals(target.getId());
    }

    public TransporterHost getSource() {
        return source;
    }

    public TransporterHost getTarget() {
        return target;
    }

    public float getCost() {
        return cost;
    }

    @Override
    public int compareTo(DataPath o) {
        // Float.compare gives ascending order: a cost of 1.5 sorts before 2.0, and NaN sorts after
        // every number.
        return Float.compare(this.getCost(), o.getCost());
    }

    @Override
    public String toString()
    {
        return "DataPath{"
                + "source=" + RenderingUtils.prettyEmpty(source)
                + ", target=" + RenderingUtils.prettyEmpty(target)
                + ", cost=" + cost
                + '}';
    }
}
