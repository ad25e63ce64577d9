package com.company.product.services.savepoint.core.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Chained accessors make setters return this, so a request can be built in one expression. The
 * limits are Integer so that an unset limit stays null rather than 0.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ApplySavepointPolicyRequest {
    /**
     * 적용 대상 BackupObject
     */
    private String targetObjectVid;

    /**
     * 대상이 속한 Timezone
     */
    private String targetTimezoneId;

    /**
     * 최대 유지하고자 하는 savepoint 최대 개수
     */
    private Integer maxSavepointCount;

    /**
     * 일 단위 savepoint 보관 기간
     */
    private Integer keepDayCount;

    /**
     * 주 단위 savepoint 보관 기간
     */
    private Integer keepWeekCount;

    /**
     * 월 단위 savepoint 보관 기간
     */
    private Integer keepMonthCount;

    /**
     * 년 단위 savepoint 보관 기간
     */
    private Integer keepYearCount;

    /**
     * immutable savepoint가 유지되어야 하는 savepoint 개수
     */
    private Integer keepImmutableSavepointCount;

    @Override
    public String toString() {
        return "ApplySavepointPolicyRequest{\ntargetObjectVid='" + targetObjectVid + "',\n targetTimezoneId='"
                + targetTimezoneId + "',\n maxSavepointCount=" + maxSavepointCount + ",\n keepDayCount=" + keepDayCount
                + ",\n keepWeekCount=" + keepWeekCount + ",\n keepMonthCount=" + keepMonthCount + ",\n keepYearCount="
                + keepYearCount + ",\n keepImmutableSavepointCount=" + keepImmutableSavepointCount + "}";
    }
}
