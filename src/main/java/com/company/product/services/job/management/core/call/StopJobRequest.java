package com.company.product.services.job.management.core.call;

import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Job stop request model
 */
@Setter
@Getter
@Accessors(chain = true)
@NoArgsConstructor
@EqualsAndHashCode
public class StopJobRequest implements HasSourceVids {

    /**
     * Which kind of stop is requested.
     */
    private JobRunTask.STOP_TYPE stopType;
    /**
     * Database ids of the jobs to stop.
     */
    private Long[] jobIds;
    /**
     * Vids of the source objects to stop.
     */
    private String[] sourceVids;
    /**
     * Allows to specify the reason why the job is being stopped.
     */
    private JobRunTask.STOP_REASON reason;
    /**
     * Description of the reason why the job is being stopped, as an i18n key.
     */
    private I18nKey reasonDescription;

    /**
     * Implements HasSourceVids by hand next to the Lombok accessors, so the field itself is what
     * the interface reads and writes. The array is stored as given, not copied.
     */
    @Override
    public void setSourceVids(String[] sourceVids) {
        this.sourceVids = sourceVids;
    }

    @Override
    public String[] getSourceVids() {
        return sourceVids;
    }

    /**
     * Each field goes on its own line. A null array prints as "null", and the reason description
     * is rendered as its English text rather than the raw key.
     */
    @Override
    public String toString() {
        return "StopJobRequest{\n" +
                "stopType=" + stopType + ",\n" +
                " jobIds=" + Arrays.toString(jobIds) + ",\n" +
                " sourceVids=" + Arrays.toString(sourceVids) + ",\n" +
                " reason=" + reason + ",\n" +
                " reasonDescription=" + Lang.getEnglishString(reasonDescription) + '\n' +
                '}';
    }
}
