/*
 * Decides whether an inventory item needs an unsupported-version or compatibility-version warning
 * alarm, and keeps AlarmTracking records in step with the alarms raised through the alerter.
 * checkAndDisplayUnSupportedVersionAlarms is the main path: it reattaches the item and loads its
 * trackers by item vid. It then either clears them when neither condition holds, or replaces stale
 * or re-keyed trackers and raises a new alarm with a fresh tracker. Trackers store the alarm's
 * event id, so removal can dismiss the alarm and delete the record together, and failures are
 * wrapped in AlarmTrackingServiceException.
 */
package com.company.product.services.alarmTracking;

import com.company.product.services.alarmTracking.event.EventError321;
import com.company.product.services.alarmTracking.event.EventError364;
import com.company.product.services.alarmTracking.exception.AlarmTrackingServiceException;
import com.company.product.services.alarmTracking.model.AlarmTracking;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * A service to handle alarm tracking and de-duplication
 *
 *
 */

@Service
public class AlarmTrackingService {

    /**
     * Raises, dismisses and clears alarms, and writes the l7info log lines used throughout.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Persistence access for AlarmTracking records, also used to reattach the item before it is
     * read.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Remove the existing alarm and tracker for the given item.
     *
     */
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void removeTracking(UnsupportedVersionTrackingAware item) throws AlarmTrackingServiceException {
        // Loads every tracker for the item, of either type, and removes them with their alarms.
        removeTracking(getTracking(item));
    }

    /**
     * Remove the existing alarm and tracker for these trackers.
     *
     */
    private void removeTracking(List<AlarmTracking> alarmTrackings) throws AlarmTrackingServiceException {
        try {
            // An empty list returns early, so neither the alerter nor the resolver is called.
            if (alarmTrackings.isEmpty()) {
                return;
            }

            // Trackers without an event id are still deleted below, but they have no alarm to
            // dismiss, so they are left out of the id list.
            List<Long> alarmIds = alarmTrackings.stream().filter(a -> a.getEventId()!=null).map(AlarmTracking::getEventId).collect(Collectors.toList());
            // Alarms are dismissed before the tracker rows are removed, and any throwable from
            // either step is rethrown as AlarmTrackingServiceException.
            alerter.dismissAlarms(alarmIds);
            gr.remove(alarmTrackings);
        } catch (Throwable t) {
            throw new AlarmTrackingServiceException(t);
        }
    }

    /**
     * Remove the tracking for an entire discovery item
     *
     */
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void removeTracking(DiscoveryItem di) throws AlarmTrackingServiceException {
        try {
            // Deletes every tracker whose discoveryItemVid matches, then clears both event types
            // this service raises for that discovery item.
            gr.removeByAttribute(AlarmTracking.class, null, "discoveryItemVid", InventoryTypeService.toVid(di));
            alerter.clearAlarmsForItem(di, EventError321.class);
            alerter.clearAlarmsForItem(di, EventError364.class);
        } catch (Throwable t) {
            throw new AlarmTrackingServiceException(t);
        }
    }

    /**
     * Add a new alarm and a tracker
     *
     */
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    protected AlarmTracking addTracking(AlarmTracking.TYPE type, DiscoveryItem di, UnsupportedVersionTrackingAware item, Long eventId, String trackingKey) throws AlarmTrackingServiceException {
        try {
            // The tracker links the discovery item, the item, the alarm event and the item's
            // current tracking key, stamped with the current time; the instance returned by
            // gr.save is what callers get.
            AlarmTracking alarmTracking = new AlarmTracking(type)
                    .setDiscoveryItemVid(InventoryTypeService.toVid(di))
                    .setItemVid(InventoryTypeService.toVid(item))
                    .setEventId(eventId)
                    .setKey(trackingKey)
                    .setAdded(DateTime.now());

            return gr.save(alarmTracking);
        } catch (Throwable t) {
            throw new AlarmTrackingServiceException(t);
        }
    }

    /**
     * Get the list of existing unsupported/compatibility trackers for the given item.
     *
     */
    @Transactional(readOnly = true)
    public List<AlarmTracking> getTracking(UnsupportedVersionTrackingAware item) throws AlarmTrackingServiceException {
        try {
            // Returns all trackers for the item's vid, of both types; callers filter by type
            // themselves.
            return gr.getMultipleByAttribute(AlarmTracking.class, null, "itemVid", InventoryTypeService.toVid(item));
        } catch (Throwable t) {
            throw new AlarmTrackingServiceException(t);
        }
    }

    /**
     * Checks if the Discovery Item and/or Child Item has unsupported version and displays alarms for them.
     * The items should implement {@link UnsupportedVersionTrackingAware} interface.
     *
     */
    public void checkAndDisplayUnSupportedVersionAlarms(DiscoveryItem di,
                                                        UnsupportedVersionTrackingAware item) throws AlarmTrackingServiceException {

        // The reattached instance replaces the parameter, so every later read of the item's state
        // goes through it.
        item = gr.reattach(item);
        boolean isUnsupported;
        boolean isCompatibilitySupported, hasChildItem;
        String trackingKey;
        trackingKey = item.getTrackingKey();
        isUnsupported = item.isUnsupported();
        hasChildItem = item.hasChildItem();
        isCompatibilitySupported = item.isCompatibilitySupported();
        // Compatibility takes precedence: an item flagged both unsupported and
        // compatibility-supported is tracked as COMPATIBILITY_VERSION.
        AlarmTracking.TYPE trackingType = isCompatibilitySupported ? AlarmTracking.TYPE.COMPATIBILITY_VERSION : AlarmTracking.TYPE.UNSUPPORTED_VERSION;

        List<AlarmTracking> trackings = getTracking(item);
        // Only the first tracker of the current type counts as the live alarm; any others, of
        // either type, count as stale below.
        AlarmTracking alarmTracking = trackings.stream().filter(tracking -> trackingType == tracking.getType()).findFirst().orElse(null);
        boolean alreadyHasAlarm = alarmTracking != null;

        alerter.l7info("services.alarm.tracking.check", item.getName(), trackingType, trackingKey, isUnsupported, isCompatibilitySupported, hasChildItem);

        // When neither condition holds, every tracker for the item is removed along with its
        // alarm, and an item with no trackers is left untouched.
        if (!isUnsupported && !isCompatibilitySupported) {
            if (!trackings.isEmpty()) {
                alerter.l7info("services.alarm.tracking.remove", item.getName(), trackings.toString());
                removeTracking(trackings);
            }
            return;
        }

        // Example: three trackers, one of the current type, gives 3 > 1, so stale; a single
        // tracker of the other type and none of this type gives 1 > 0, so also stale.
        boolean hasStaleTracking = trackings.size() > (alreadyHasAlarm ? 1 : 0);
        // An existing tracker of this type whose key differs from the item's current key forces
        // its alarm to be replaced.
        boolean hasChangeTrackingKey = alreadyHasAlarm && !trackingKey.equals(alarmTracking.getKey());
        // With a child item and no alarm of this type yet, cleanup widens to every tracker and
        // alarm of the whole discovery item instead of just this item's trackers.
        boolean shouldCleanAlarmForChildItem = hasChildItem && !alreadyHasAlarm;
        boolean shouldCreateNewAlarm = !alreadyHasAlarm || hasChangeTrackingKey || hasStaleTracking;

        if (shouldCleanAlarmForChildItem) {
            removeTracking(di);
        } else if (hasChangeTrackingKey || hasStaleTracking) {
            removeTracking(trackings);
        }

        // When an alarm of this type already exists with an unchanged key and no stale trackers,
        // nothing new is raised, which keeps repeated checks from duplicating alarms.
        if (shouldCreateNewAlarm) {
            // Compatibility alarms use EventError364 with the supported version; otherwise
            // EventError321 describes the item itself.
            Event event = isCompatibilitySupported ? alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new EventError364(di, item.getCompatibilitySupportedVersion())) :
                    alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new EventError321(di, item));
            alarmTracking = addTracking(trackingType, di, item, event.getId(), trackingKey);
            alerter.l7info("services.alarm.tracking.add", item.getName(), alarmTracking.toString());
        }
    }
}
