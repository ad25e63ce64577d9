/*
 * Exposes bandwidth throttling rules through the remoting API defined by
 * BandwidthThrottlingManagement. Each public method is guarded by a permission and validates its
 * arguments before calling BandwidthThrottlingService or the generic resolver, and any failure
 * inside its try block comes out as BandwidthThrottlingManagementException. Listing rewrites the
 * request's criteria: a schedule criterion is held back for an in-memory filter after the query,
 * and a job-name criterion becomes an IN criterion on target ids. Results are turned into DTOs
 * whose state and activeNow flag are derived from the rule's state and the current time. save and
 * enable also require the bandwidth-throttling license property.
 */
package com.company.product.services.bandwidth.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.bandwidth.BandwidthThrottlingManagement;
import com.company.product.api.services.bandwidth.BandwidthThrottlingManagementException;
import com.company.product.api.services.bandwidth.dto.BandwidthThrottlingRuleDto;
import com.company.product.api.services.bandwidth.dto.GetBandwidthThrottlingRuleListRequestDto;
import com.company.product.api.services.bandwidth.dto.SaveBandwidthThrottlingRuleRequestDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.api.util.ApiUtils;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.bandwidth.core.BandwidthThrottlingService;
import com.company.product.services.bandwidth.core.call.GetBandwidthThrottlingRuleListRequest;
import com.company.product.services.bandwidth.core.call.SaveBandwidthThrottlingRuleRequest;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRuleFilter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(BandwidthThrottlingManagement.class)
public class BandwidthThrottlingFacade implements BandwidthThrottlingManagement {

    @Autowired
    private BandwidthThrottlingService bandwidthThrottlingService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private JobService jobService;


    /**
     * Needs the view permission and runs in a read-only transaction. It returns DTOs and a total
     * equal to the number of rules left after schedule filtering.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_BANDWIDTH_THROTTLING")
    @Transactional(readOnly=true)
    @Override
    public ListResponse<BandwidthThrottlingRuleDto> getBandwidthThrottlingRules(final ListRequest request) throws BandwidthThrottlingManagementException {
        try {
            Schedule filterSchedule = null;
            List<String> filterTargetVids = new ArrayList<>();
            DataFilter filter;
            // With no request or no filter there are no criteria, and the list is sorted by rule
            // name.
            if ( request == null || request.getFilter() == null ) {
                filter = DataFilter.createSortedBy(BandwidthThrottlingRuleFilter.NAME);
            }
            else {
                String scheduleField = BandwidthThrottlingRuleFilter.SCHEDULE.getField();
                String jobField = BandwidthThrottlingRuleFilter.JOB_NAME.getField();

                // schedule and job criteria are resolved here rather than by the generic filter
                if ( request.containsCriterion(scheduleField) ) {
                    // The parsed schedule is kept for the in-memory filter below. The criterion is
                    // then dropped, matching its name case-insensitively, so that FilterUtils
                    // never sees it; this changes the caller's request filter itself.
                    filterSchedule = ScheduleUtils.fromUiScheduleString(request.getStringValue(scheduleField));
                    List<DataFilterCriterion> updateCriteria = request.getFilter().getCriteria().stream().filter(i -> !i.getName().equalsIgnoreCase(scheduleField)).collect(Collectors.toList());
                    request.getFilter().setCriteria(updateCriteria);
                }

                if (request.containsCriterion(jobField)) {
                    // A job-name search becomes a list of job ids, each turned into a JOB vid; for
                    // example, ids 7 and 9 give two vids. The job criterion is then swapped for
                    // one IN criterion on TARGET_VID holding those vids.
                    List<Long> jobList = jobService.getJobIdsByFilterName(request.getStringValue(jobField));
                    jobList.forEach(id -> filterTargetVids.add(ApiUtils.toVid(ApiConstants.TYPE.JOB, id)));
                    List<DataFilterCriterion> updateCriteria = request.getFilter().getCriteria().stream().filter(i -> !i.getName().equalsIgnoreCase(jobField)).collect(Collectors.toList());
                    DataFilterCriterion criterion = DataFilterCriterion.create(BandwidthThrottlingRuleFilter.TARGET_VID, DataFilterCriterion.TYPE.IN).setValues(filterTargetVids);
                    updateCriteria.add(criterion);
                    request.getFilter().setCriteria(updateCriteria);
                }

                filter = request.getFilter();
            }
            // Runs the query with the remaining criteria after converting them to the rule
            // filter's fields.
            ListResult list = gr.getList ( BandwidthThrottlingRule.class , FilterUtils.convertCriteria(BandwidthThrottlingRuleFilter.class,  filter  ) );
            List<BandwidthThrottlingRule> bandwidthThrottlingRuleList = list.getList ();
            // The schedule filter runs after the query on the rules it returned, and only when
            // there is a schedule and at least one rule. Its return value is not used, so only
            // changes it makes to the list itself have any effect.
            if ( ! bandwidthThrottlingRuleList.isEmpty() && filterSchedule != null ) {
                bandwidthThrottlingService.filterListByScheduleItems(bandwidthThrottlingRuleList, filterSchedule);
            }

            List<BandwidthThrottlingRuleDto> dtoRules = toDtoRules ( bandwidthThrottlingRuleList );
            // State sorting happens here on the DTOs instead of in the query, because a DTO's
            // state can be ACTIVE_ON_SCHEDULE, which only toDto derives. The comparator follows
            // the DTO STATE enum's declaration order and covers just this result list.
            if ( filter.getSort().equalsIgnoreCase( BandwidthThrottlingRuleFilter.STATE.getField()) ) {
                Comparator<BandwidthThrottlingRuleDto> comparing = Comparator.comparing(BandwidthThrottlingRuleDto::getState);
                dtoRules.sort(filter.getSortAsc() ? comparing : comparing.reversed());
            }
            // The total is the size of the filtered list, not a count taken from ListResult.
            return new ListResponse(dtoRules, bandwidthThrottlingRuleList.size());
        }
        catch (Exception e ) {
            throw new BandwidthThrottlingManagementException(e);
        }
    }

    /**
     * Creates or updates a rule and returns the id given back by the service. The checks before
     * the try throw their own errors unwrapped: id is null or valid, type, name, unit, number and
     * state are present, and the number lies between 1 and 1023998976.
     */
    @RemotingApiMethod
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_BANDWIDTH_THROTTLING, value = true)
    @Secured ( "PERMISSION_MANAGE_BANDWIDTH_THROTTLING")
    public Long save(SaveBandwidthThrottlingRuleRequestDto requestDto) throws BandwidthThrottlingManagementException {
        ValidationUtils.assertNotNull(requestDto, "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto"});
        ValidationUtils.assertNullOrValidId(requestDto.getId(), "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto.id"});
        ValidationUtils.assertNotNull(requestDto.getType(), "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto.type"});
        ValidationUtils.assertNotEmpty(requestDto.getName(), "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto.name"});
        ValidationUtils.assertNotNull(requestDto.getLimitUnit(), "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto.limitUnit"});
        ValidationUtils.assertNotNull(requestDto.getLimitNumber(), "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto.limitNumber"});
        ValidationUtils.assertInRange(requestDto.getLimitNumber(), 1, 1023998976, "common.error.valid.number.range", new Object[]{"bandwidthThrottlingRuleDto.limitNumber"});
        ValidationUtils.assertNotNull(requestDto.getState(), "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto.state"});
        try {
            // Each DTO enum is converted to the matching entity enum, and the target vids are
            // passed on as given.
            SaveBandwidthThrottlingRuleRequest request = new SaveBandwidthThrottlingRuleRequest()
                    .setId(requestDto.getId())
                    .setType(DtoHelperService.convertTo(BandwidthThrottlingRule.TYPE.class, requestDto.getType()))
                    .setName(requestDto.getName())
                    .setLimitNumber(requestDto.getLimitNumber())
                    .setLimitUnit(DtoHelperService.convertTo(BandwidthThrottlingRule.LIMIT_UNIT.class, requestDto.getLimitUnit()))
                    .setState(DtoHelperService.convertTo ( BandwidthThrottlingRule.STATE.class , requestDto.getState()))
                    .setTargetVids(requestDto.getTargetVids());
            // A schedule is required and copied only for WAITING_ON_SCHEDULE; with any other
            // state, a schedule in the DTO is ignored. Because this check sits inside the try, its
            // failure arrives wrapped in BandwidthThrottlingManagementException.
            if ( BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE.equals(request.getState())) {
                ValidationUtils.assertNotNull(requestDto.getSchedule(), "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto.schedule"});
                request.setSchedule(DtoHelperService.create(requestDto.getSchedule()));
            }
            return bandwidthThrottlingService.save ( request );
        }
        catch ( Exception e) {
            throw new BandwidthThrottlingManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_BANDWIDTH_THROTTLING")
    @Transactional (readOnly = true )
    @Override
    public BandwidthThrottlingRuleDto get(Long id) throws BandwidthThrottlingManagementException {
        // The id is checked before the try, so an invalid id throws the validation error directly,
        // while lookup or conversion failures are wrapped.
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        try {
            final BandwidthThrottlingRule rule = gr.get(BandwidthThrottlingRule.class, id);
            return toDto ( rule );
        }
        catch (final Exception e) {
            throw new BandwidthThrottlingManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured ( "PERMISSION_MANAGE_BANDWIDTH_THROTTLING")
    public void remove(final Long... ids) throws BandwidthThrottlingManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", new Object[]{"ids"});
        try {
            bandwidthThrottlingService.remove ( ids );
        }
        catch ( Throwable t ) {
            throw new BandwidthThrottlingManagementException(t);
        }
    }
    @RemotingApiMethod
    @Secured ( "PERMISSION_MANAGE_BANDWIDTH_THROTTLING")
    public void disable(final Long... ids) throws BandwidthThrottlingManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", new Object[]{"ids"});
        try {
            final List<BandwidthThrottlingRule> rules = gr.get ( BandwidthThrottlingRule.class , ids );
            bandwidthThrottlingService.disableSelectedRules ( rules );
        }
        catch ( Throwable t ) {
            throw new BandwidthThrottlingManagementException(t);
        }
    }

    @RemotingApiMethod
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_BANDWIDTH_THROTTLING, value = true)
    @Secured("PERMISSION_MANAGE_BANDWIDTH_THROTTLING")
    public void enable(final Long... ids) throws BandwidthThrottlingManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", new Object[]{"ids"});
        try {
            final List<BandwidthThrottlingRule> rules = gr.get ( BandwidthThrottlingRule.class , ids );
            bandwidthThrottlingService.enableSelectedRules ( rules );
        }
        catch ( Throwable t ) {
            throw new BandwidthThrottlingManagementException(t);
        }
    }
    private List<BandwidthThrottlingRuleDto> toDtoRules(final List<BandwidthThrottlingRule> list) {
        // Null or empty input yields the shared immutable empty list.
        if ( list == null || list.isEmpty() ) return Collections.emptyList();
        final List<BandwidthThrottlingRuleDto> dtoList = new ArrayList<> ( list.size() );
        for ( BandwidthThrottlingRule rule : list ) dtoList.add ( toDto( rule ) );
        return dtoList;
    }
    /**
     * Builds the DTO for one rule. activeNow is true when the state is not DISABLED and there is
     * either no schedule or the schedule covers the current time. A WAITING_ON_SCHEDULE rule whose
     * schedule is on now is shown as ACTIVE_ON_SCHEDULE. For example, a rule stored with a
     * schedule that is currently on, in state WAITING_ON_SCHEDULE, comes out with activeNow true
     * and state ACTIVE_ON_SCHEDULE. A null or empty target set becomes an empty set.
     */
    private BandwidthThrottlingRuleDto toDto(final BandwidthThrottlingRule rule) {
        ScheduleDto scheduleDto = null;
        Schedule schedule = rule.getSchedule();
        if ( schedule != null ) {
            scheduleDto = DtoHelperService.create(schedule);
        }
        BandwidthThrottlingRuleDto dto = new BandwidthThrottlingRuleDto()
                .setId(rule.getId())
                .setName(rule.getName())
                .setType ( DtoHelperService.convertTo ( BandwidthThrottlingRuleDto.TYPE.class , rule.getType()))
                .setLimitNumber(rule.getLimitNumber())
                .setLimitUnit(DtoHelperService.convertTo(BandwidthThrottlingRuleDto.LIMIT_UNIT.class, rule.getLimitUnit()))
                .setTargetVids(CollectionUtils.isNullOrEmpty(rule.getTargetVids()) ? Collections.emptySet() : rule.getTargetVids())
                .setActiveNow ( !BandwidthThrottlingRule.STATE.DISABLED.equals( rule.getState() )
                               && (   schedule == null ||  ScheduleUtils.isOnSchedule( schedule ) )
                )
                .setState ( DtoHelperService.convertTo( BandwidthThrottlingRuleDto.STATE.class , rule.getState()))
                .setSchedule( scheduleDto);
        if ( BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE.equals(rule.getState()) && dto.getActiveNow() ) {
            dto.setState ( BandwidthThrottlingRuleDto.STATE.ACTIVE_ON_SCHEDULE );
        }
        return dto;
    }

    /**
     * Turns a list-request DTO into a service-level query holding name, rule name, job, limit
     * range, types, states, sort and paging.
     */
    private GetBandwidthThrottlingRuleListRequest createGetBandwidthListRequest(GetBandwidthThrottlingRuleListRequestDto request) {
        GetBandwidthThrottlingRuleListRequest cri = new GetBandwidthThrottlingRuleListRequest();
        cri.setName(request.getStringValue("name"));
        cri.setRuleName(request.getStringValue("ruleName"));
        cri.setJobName(request.getStringValue("job"));
        cri.setLimitFrom(request.getLimitFrom());
        cri.setLimitTo(request.getLimitTo());

        List<DataFilterCriterion> criReq = request.getFilter().getCriteria();
        // Only the presence of a limitUnit criterion counts: whatever its value, the unit is set
        // to MBITPS.
        Optional<DataFilterCriterion> limitUnit = criReq.stream().filter(c -> c.getName().equals("limitUnit")).findFirst();
        if(limitUnit.isPresent())
            cri.setLimitUnit(BandwidthThrottlingRule.LIMIT_UNIT.MBITPS);

        List<Integer> typeValues = request.getListIntegerValue("type");
        List<BandwidthThrottlingRule.TYPE> types = new ArrayList<>();
        // Integer type values are kept only when they match a known ordinal and are then mapped, 1
        // to PERJOB and every other kept value to GLOBAL. For example, [0, 1, 5] gives [GLOBAL,
        // PERJOB].
        if(!CollectionUtils.isNullOrEmpty(typeValues))
            types.addAll(typeValues.stream().filter(getFilterTypes()::contains).map(c -> c == BandwidthThrottlingRule.TYPE.PERJOB.ordinal() ? BandwidthThrottlingRule.TYPE.PERJOB : BandwidthThrottlingRule.TYPE.GLOBAL).collect(Collectors.toList()));
        cri.setTypes(types);

        List<Integer> stateValues = request.getListIntegerValue("state");
        List<BandwidthThrottlingRule.STATE> states = new ArrayList<>();
        if(!CollectionUtils.isNullOrEmpty(stateValues))
            states.addAll(stateValues.stream().filter(getFilterStates()::contains).map(c -> c == BandwidthThrottlingRule.STATE.ACTIVE.ordinal() ? BandwidthThrottlingRule.STATE.ACTIVE : BandwidthThrottlingRule.STATE.DISABLED).collect(Collectors.toList()));
        cri.setStates(states);

        // A null sortAsc counts as descending, since only Boolean.TRUE gives true.
        cri.setSortAsc(Boolean.TRUE.equals(request.getFilter().getSortAsc())).setSortColumnName(request.getFilter().getSort()).setStart(request.getFilter().getStart()).setCount(request.getFilter().getCount());
        return cri;
    }


    /**
     * Builds a new list of allowed type ordinals on each call. In the stream above, the method
     * reference evaluates it once per pipeline.
     */
    private List<Integer> getFilterTypes() {
        final List<Integer> types = new ArrayList<>();
        types.add ( BandwidthThrottlingRule.TYPE.PERJOB.ordinal() );
        types.add ( BandwidthThrottlingRule.TYPE.GLOBAL.ordinal() );
        return types;
    }

    /**
     * Allowed state ordinals, ACTIVE and DISABLED only, built anew on each call.
     */
    private List<Integer> getFilterStates() {
        final List<Integer> states = new ArrayList<>();
        states.add ( BandwidthThrottlingRule.STATE.ACTIVE.ordinal() );
        states.add ( BandwidthThrottlingRule.STATE.DISABLED.ordinal() );
        return states;
    }
}
