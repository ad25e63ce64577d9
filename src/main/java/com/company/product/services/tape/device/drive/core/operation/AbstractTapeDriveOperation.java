package com.company.product.services.tape.device.drive.core.operation;

import static com.company.product.services.util.logging.Options.prefixedBy;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Alert;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDuplicatedException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.operation.AbstractTapeDeviceOperation;
import com.company.product.services.tape.device.drive.core.TapeDriveExceptionProcessingService;
import com.company.product.services.tape.device.drive.core.TapeDrivePluginService;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.utils.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Abstract tape operation with providing basic operations and dependencies.
 */
public class AbstractTapeDriveOperation extends AbstractTapeDeviceOperation {
    @Autowired
    protected AuthenticationService authenticationService;
    @Autowired
    protected TapeDriveService tapeDriveService;
    @Autowired
    protected TapeDrivePluginService tapeDrivePluginService;
    @Autowired
    protected TapeDriveExceptionProcessingService tapeDriveExceptionProcessingService;
    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    /**
     * Create persistent alert.
     *
     * @param tapeDrive Tape drive.
     * @param changeStatus Change type.
     * @param reason Reason of change.
     */
    protected void createAlert(final TapeDrive tapeDrive, final StateInfo.CHANGE_STATUS changeStatus, final String reason) {
        final String title;
        // CREATE_PENDING and RECREATE_PENDING share one title. Any other status throws, so a new
        // CHANGE_STATUS value needs its own case here.
        switch (changeStatus) {
        case CREATE_PENDING:
        case RECREATE_PENDING:
            title = "services.tape.drive.alert.title1";
            break;
        case CHANGE_PENDING:
            title = "services.tape.drive.alert.title2";
            break;
        case NONE:
            title = "services.tape.drive.alert.title3";
            break;
        default:
            throw new FeatureNotSupportedException("unsupported status " + changeStatus);
        }

        // The drive name is prefixed to the localized title, giving "<drive name>: <title text>".
        // The reason is kept exactly as given.
        final Alert alert = new Alert(0L, tapeDrive.getName() + ": " + Lang.get(title), reason);
        tapeDriveService.attachAlert(tapeDrive, alert);
    }

    /**
     * Discover tape drive through its plugin service.
     *
     * @param tapeDrive Discovered tape drive.
     * @param progressListener Progress track.
     */
    protected void discoverTapeDrive(TapeDrive tapeDrive, ProgressListener progressListener) throws Throwable {
        tapeDrive = gr.reattach(tapeDrive);
        TapeCartridge cartridge = null;

        // The second argument is false, so discovery goes through the reported path, never the
        // desired one. Only attachTapeDrive lets the caller choose.
        com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService =
                tapeDrivePluginService.getPluginTapeDriveService(tapeDrive.getId(), false, true);
        // Progress goes 30, 90, 100. The drive-info query and the UUID update run between 30 and
        // 90 without reports of their own.
        progressListener.report(30);

        // query simple info
        GetDriveInfoResponse response = tapeDriveService.getDriveInfo(pluginService, tapeDrive);

        // fill this object with gathered info
        tapeDrive = updateTapeDriveInfo(tapeDrive, response);

        // The UUID update above has already run when this throws. Cartridge discovery is then
        // skipped, along with the reports at 90 and 100.
        if (tapeService.isConfigChangedOnRefresh(tapeDrive.getId())) {
            throw new TapeException().setReason(TapeConstants.REASON.TAPE_DEVICE_CONFIG_CHANGED);
        }

        progressListener.report(90);

        // discover cartridge
        cartridge = discoverCartridgeInTapeDrive(tapeDrive, response.getCartridge());
        progressListener.report(100);

        // This is also logged when no cartridge was found, for an empty drive or an unreadable
        // identity with no recorded cartridge. StringUtils.toString then gets null.
        alerter.l7info(
                prefixedBy(tapeDrive),
                "services.tape.drive.discover.finished",
                StringUtils.toString(cartridge));
    }

    /**
     * Update UUID of tape drive from the reported info.
     *
     * @param tapeDrive Tape drive to update.
     * @param response Get info for drive.
     * @return Updated {@link TapeDrive} instance.
     */
    @Transactional(readOnly = false)
    public TapeDrive updateTapeDriveInfo(TapeDrive tapeDrive, final GetDriveInfoResponse response) {
        tapeDrive = gr.reattach(tapeDrive);

        final String deviceUuid = tapeDrive.getUuid();
        // When the reported UUID differs, the reported value becomes the UUID and the old one is
        // kept as the desired UUID. For example, stored "A" and reported "B" give uuid "B" and
        // uuidDesired "A". Equal values leave the drive untouched.
        if (!deviceUuid.equals(response.getDrive().getIdentifier().getUuid())) {
            tapeDrive.setUuid(response.getDrive().getIdentifier().getUuid());
            tapeDrive.setUuidDesired(deviceUuid);
            tapeDrive = gr.saveAndFlush(tapeDrive);

            this.alerter.l7info(prefixedBy(tapeDrive), "services.tape.drive.discover.update.uuid.drive", deviceUuid, tapeDrive.getUuid());
        }

        return tapeDrive;
    }

    /**
     * Find cartridge on (eventual) inserted cartridge.
     *
     * @param tapeDrive Drive.
     * @param pluginTapeCartridge Cartridge info get from drive.
     * @return Updated cartridge or null if no cartridge is in drive.
     *
     * @throws Throwable in case of any problem.
     */
    private TapeCartridge discoverCartridgeInTapeDrive(TapeDrive tapeDrive, final PluginTapeCartridge pluginTapeCartridge) throws Throwable {
        // reload Drive to fix lazy-loading exceptions
        tapeDrive = gr.reattach(tapeDrive);

        // A drive may have no default offline location. The null is then passed on to the offline
        // and remove calls below.
        final TapeLocation defaultOfflineLocation = tapeDrive.getDefaultOfflineLocation() == null ? null :
                gr.reattach(tapeDrive.getDefaultOfflineLocation());

        // 1] no cartridge in drive
        if (tapeCartridgeDiscoverService.isEmptyDrive(pluginTapeCartridge)) {
            // For an empty drive, a cartridge still recorded as inside is taken out of the drive.
            // Identifiable ones are marked offline; others are removed or marked offline. The
            // result is always null.
            final TapeCartridge cartridge = tapeCartridgeService.getInsertedCartridgeInDrive(tapeDrive);
            if (cartridge != null) {
                if (tapeCartridgeService.canIdentify(cartridge)) {
                    tapeCartridgeService.markCartridgeAsOffline(cartridge, defaultOfflineLocation);
                } else {
                    tapeCartridgeService.removeOrMarkAsOffline(cartridge, defaultOfflineLocation);
                }
            }
            return null;
        }

        // With an unreadable identity there is no UUID or barcode to match or check for
        // duplicates. Only the recorded cartridge's header is updated, or a warning is logged if
        // none is recorded.
        if (TapeConstants.IDENTITY_READ_OUTCOME.UNREADABLE == pluginTapeCartridge.getIdentityReadOutcome()) {
            final TapeCartridge insertedUnreadable = tapeCartridgeService.getInsertedCartridgeInDrive(tapeDrive);
            if (insertedUnreadable == null) {
                alerter.l7warn(prefixedBy(tapeDrive), "services.tape.drive.discover.identity.unreadable");
                return null;
            } else {
                return tapeCartridgeDiscoverService.updateCartridgeHeader(insertedUnreadable, pluginTapeCartridge);
            }
        }

        // 2] cartridge in drive

        final String cartridgeUuid = pluginTapeCartridge.getIdentifier().getUuid();
        final String barcode = pluginTapeCartridge.getIdentifier().getBarcode();

        final TapeCartridge insertedCartridge = tapeCartridgeService.getInsertedCartridgeInDrive(tapeDrive);
        if (insertedCartridge != null) {
            if (tapeCartridgeService.canIdentify(insertedCartridge)) {
                // A match on either UUID or barcode counts as the same cartridge. So a cartridge
                // with an unchanged barcode stays the inserted one even if its UUID differs.
                final boolean sameCartridge = insertedCartridge.getUuid() != null && insertedCartridge.getUuid().equals(cartridgeUuid) ||
                        insertedCartridge.getBarcode() != null && insertedCartridge.getBarcode().equals(barcode);
                if (!sameCartridge) {
                    // cartridge is different
                    // mark older cartridge as inside as offline
                    tapeCartridgeService.markCartridgeAsOffline(insertedCartridge, defaultOfflineLocation);
                }
            } else {
                // A recorded cartridge that cannot be identified is removed outright instead of
                // being marked offline.
                gr.remove(insertedCartridge);
            }
        }

        // check if uuid/barcode already exists in system
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(cartridgeUuid)) {
            tapeCartridgeDiscoverService.checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.UUID, tapeDrive, cartridgeUuid, null);
        }

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(barcode)) {
            tapeCartridgeDiscoverService.checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.BARCODE, tapeDrive, barcode, null);
        }

        // find cartridge in system by uuid or barcode
        TapeCartridge cartridge = null;
        // The UUID takes precedence. When it is non-null, the barcode is never used, even if no
        // cartridge has that UUID, and a new cartridge is created instead.
        if (cartridgeUuid != null) {
            cartridge = tapeCartridgeService.getByUuid(cartridgeUuid);
        } else if (barcode != null) {
            cartridge = tapeCartridgeService.getByBarcode(barcode);
        }

        if (cartridge == null) {
            // case 1] cartridge is new
            // create new cartridge instance
            cartridge = tapeCartridgeDiscoverService.createNewInTapeDrive(tapeDrive, pluginTapeCartridge);
        } else {
            // case 2] cartridge is known
            // update existing cartridge
            cartridge = tapeCartridgeDiscoverService.updateCartridgeByStayInTapeDrive(cartridge, tapeDrive, pluginTapeCartridge);
        }

        return cartridge;
    }

    /**
     * Attach tape drive and discover eventual inserted cartridge.
     *
     * @param tapeDrive Tape drive.
     * @param progressListener Progress listener.
     * @param useDesiredValues Attach to desired or reported path.
     */
    protected void attachTapeDrive(final TapeDrive tapeDrive, final ProgressListener progressListener, final boolean useDesiredValues) throws Throwable {
        // Unlike discovery and detach, attach passes the caller's useDesiredValues flag when
        // choosing the plugin service.
        final com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService =
                tapeDrivePluginService.getPluginTapeDriveService(tapeDrive.getId(), useDesiredValues, true);
        progressListener.report(30);

        final AttachDriveRequest attachDriveRequest = new AttachDriveRequest();
        // The plugin's own progress is reported inside the 40 to 80 span of this listener.
        final ProgressListener pluginPl = progressListener.withSpan(40, 80);
        attachDriveRequest.setProgressListener(pluginPl::report);
        final AttachDriveResponse attachDriveResponse = pluginService.attach(attachDriveRequest);

        alerter.l7info(prefixedBy(tapeDrive), "services.tape.drive.attach.response", StringUtils.toString(attachDriveResponse));

        progressListener.report(90);

        // create or update cartridge
        discoverCartridgeInTapeDrive(tapeDrive, attachDriveResponse.getCartridge());

        progressListener.report(100);
    }

    /**
     * Detach tape drive and update cartridges located in it.
     * 
     * @param tapeDrive Tape drive.
     * @param progressListener Progress listener, could be null.
     */
    public void detachTapeDrive(final TapeDrive tapeDrive, final ProgressListener progressListener) throws Throwable {

        com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService =
                tapeDrivePluginService.getPluginTapeDriveService(tapeDrive.getId(), false, true);

        // The listener may be null, so every report is guarded. Without a listener the plugin
        // request gets no progress callback.
        if (progressListener != null) {
            progressListener.report(30);
        }

        final DetachDriveRequest request = new DetachDriveRequest();
        alerter.l7info(prefixedBy(tapeDrive), "services.tape.drive.detach.request", StringUtils.toString(request));

        if (progressListener != null) {
            final ProgressListener pluginPl = progressListener.withSpan(40, 80);
            request.setProgressListener(pluginPl::report);
        }

        final DetachDriveResponse response = pluginService.detach(request);

        alerter.l7info(prefixedBy(tapeDrive), "services.tape.drive.detach.response", StringUtils.toString(response));

        if (progressListener != null) {
            progressListener.report(100);
        }

        // Cartridge records are updated only after the plugin detach returns. If detach throws,
        // they keep their current location.
        tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(tapeDrive);
    }

    /**
     * @param tapeDrive Drive.
     * @param cartridge Optional {@link TapeCartridge} relates to I/O operation, could be <code>null</code>.
     * @param action Action we are executing.
     * @param t Exception to be processed.
     * @param job Job in which we are running this operation.
     *
     * @return Error information.
     */
    protected ErrorInfoResponse getErrorInfo(
            final Throwable t,
            final @N Job job,
            final TapeDrive tapeDrive,
            final @N TapeCartridge cartridge,
            final ErrorInfoRequest.ACTION action) {
        // The drive must be non-null, because its assigned transporter is read here. The job and
        // the cartridge may be null.
        final ErrorInfoRequest request = new ErrorInfoRequest(
                t,
                job,
                tapeDrive,
                tapeDrive.getAssignedTransporter(),
                cartridge,
                action);

        return tapeDriveExceptionProcessingService.getErrorInfo(request);
    }
}
