/*
 * Base for tape notification events. Each constructor derives the event's subject from a tape
 * device and, optionally, a cartridge. It fills the entity id, the type uuid in rParam, the
 * display device type and name, and the related vids. The job-taking constructors first delegate
 * to these and then attach job info when a job is given. Subclasses call one constructor and then
 * use the protected deviceName and deviceType fields to build their localized title and
 * description.
 */
package com.company.product.services.tape.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * Implements ParameterAware through the lParam and rParam getters, JobAware through jobInfo, and
 * RelatedEntityAware through relatedVids. Each of these values is fixed at construction, except
 * where setJobInfo or setRelatedVids is called later.
 */
public class AbstractTapeEvent extends AbstractEvent implements
        ParameterAware,
        JobAware,
        RelatedEntityAware {

    private EventJobInfo jobInfo;

    /**
     * Always set to the same value as id by the end of each constructor: the cartridge's id when a
     * cartridge is given, otherwise the device's id.
     */
    protected Long lParam;

    /**
     * Holds the type uuid matching the entity in lParam: a cartridge, a standalone drive or a
     * library.
     */
    protected Long rParam;

    /**
     * Declared as Object because it holds whatever i18nKey returns. The "" initializer is replaced
     * by a key in every constructor.
     */
    protected Object deviceType = "";

    protected String deviceName = "";

    /**
     * The 0L default never survives construction. Every constructor overwrites it from the device
     * or the cartridge, so the value can be null if that entity's getId() returns null.
     */
    protected Long id = 0L;

    private String[] relatedVids;

    /**
     * The tapeDevice must be non-null, since getName() is called on it straight away. The subject
     * is always the device, typed as a standalone drive when TapeDevice.TYPE says so and as a
     * library in every other case.
     */
    protected AbstractTapeEvent(final TapeDevice tapeDevice) {
        this.deviceName = tapeDevice.getName();
        this.id = tapeDevice.getId();
        if (isStandaloneDrive(tapeDevice)) {
            this.deviceType = i18nKey("common.type.tapestandalonedrive");
            this.rParam = ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.getTypeUuid();
        } else {
            this.deviceType = i18nKey("common.type.tapelibrary");
            this.rParam = ResourceConstants.TYPE.TAPE_LIBRARY.getTypeUuid();
        }
        this.lParam = id;
        setRelatedVids(InventoryTypeService.toVid(tapeDevice));
    }

    /**
     * A null cartridge falls back to the device as subject, which gives the same id, rParam and
     * related vids as the one-argument constructor.
     */
    protected AbstractTapeEvent(final TapeDevice tapeDevice, final TapeCartridge tapeCartridge) {
        this.deviceName = tapeDevice.getName();
        if (tapeCartridge != null) {
            this.id = tapeCartridge.getId();
            this.rParam = ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid();
        } else {
            this.id = tapeDevice.getId();
            this.rParam = (isStandaloneDrive(tapeDevice) ? ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE
                    : ResourceConstants.TYPE.TAPE_LIBRARY).getTypeUuid();
        }
        // The display type always follows the device, even when the cartridge is the subject. A
        // cartridge event in a library therefore still shows the library type next to deviceName.
        if (isStandaloneDrive(tapeDevice)) {
            this.deviceType = i18nKey("common.type.tapestandalonedrive");
        } else {
            this.deviceType = i18nKey("common.type.tapelibrary");
        }

        this.lParam = id;
        // With a cartridge, both vids are recorded with the device first. Otherwise only the
        // device vid is recorded.
        if (tapeCartridge != null) {
            setRelatedVids(InventoryTypeService.toVid(tapeDevice),
                           InventoryTypeService.toVid(tapeCartridge));
        } else {
            setRelatedVids(InventoryTypeService.toVid(tapeDevice));
        }
    }

    /**
     * Job is optional. A null job leaves jobInfo null, and only the job id is kept in
     * EventJobInfo.
     */
    protected AbstractTapeEvent(final Job job, final TapeDevice tapeDevice, final TapeCartridge tapeCartridge) {
        this(tapeDevice, tapeCartridge);
        if (job != null) {
            this.setJobInfo(EventJobInfo.create(job.getId()));
        }
    }

    /**
     * Same job handling as the cartridge variant, but the device is always the subject.
     */
    protected AbstractTapeEvent(final Job job, final TapeDevice tapeDevice) {
        this(tapeDevice);
        if (job != null) {
            this.setJobInfo(EventJobInfo.create(job.getId()));
        }
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    @Override
    public EventJobInfo getJobInfo() {
        return jobInfo;
    }

    @Override
    public void setJobInfo(final EventJobInfo info) {
        jobInfo = info;
    }

    @Override
    public String[] getRelatedVids() {
        return relatedVids;
    }

    @Override
    public void setRelatedVids(final String... relatedVids) {
        this.relatedVids = relatedVids;
    }

    /**
     * Any type other than TAPE_STANDALONE_DRIVE, including a null type, counts as a library here.
     */
    protected boolean isStandaloneDrive(final TapeDevice tapeDevice) {
        return TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == tapeDevice.getType();
    }
}
