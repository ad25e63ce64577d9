/*
 * Builds the user-facing report for a discovery item that duplicates an existing one. Both methods
 * cast the throwable to HpeNimbleDiscoveryException and take the duplicated item from it, so they
 * need the exception that getErrorEventProvider maps here. The alarm is an EventError64, and the
 * alert reuses that event's description under an add or edit title.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import org.springframework.stereotype.Component;

@Component
public class DuplicateEntryEventProvider implements ErrorEventProvider {

  @Override
  public Alert createAlert(final HpeNimbleDiscoveryItem discoveryItem, final Throwable throwable) {
    // A throwable of any other class makes this cast throw ClassCastException.
    HpeNimbleDiscoveryException duplicateException = (HpeNimbleDiscoveryException)throwable;
    HpeNimbleDiscoveryItem duplicatedItem = duplicateException.getDiscoveryItem();

    EventError64 error64 = new EventError64(discoveryItem,
      Lang.get("name.hpe_nimble.di", discoveryItem.getDeviceTypeName()), duplicatedItem);

    Alert alert;
    HpeNimbleStateInfo.CHANGE_STATUS changeStatus = discoveryItem.getStateInfo().getChangeStatus();
    // A pending create gives the cannot-add title and takes precedence over other changes, which
    // give the cannot-edit title. An item with neither gets FeatureNotSupportedException instead
    // of an alert.
    if (changeStatus.createIsPending()) {
      alert = new Alert(0L, Lang.get("hpe.nimble.event.di.cannot.add.title",
        discoveryItem.getDeviceTypeName()), error64.getDescription());
    } else if (changeStatus.hasChanges()) {
      alert = new Alert(0L, Lang.get("hpe.nimble.event.di.cannot.edit.title",
        discoveryItem.getDeviceTypeName()), error64.getDescription());
    } else {
      throw new FeatureNotSupportedException();
    }

    return alert;
  }

  @Override
  public AbstractEvent createAlarm(final HpeNimbleDiscoveryItem discoveryItem,
                                   final Throwable throwable) {
    HpeNimbleDiscoveryException duplicateException = (HpeNimbleDiscoveryException)throwable;
    HpeNimbleDiscoveryItem duplicatedItem = duplicateException.getDiscoveryItem();
    // The same event that createAlert builds for its description: the item, its localized display
    // name and the duplicated item.
    return new EventError64(discoveryItem,
      Lang.get("name.hpe_nimble.di", discoveryItem.getDeviceTypeName()), duplicatedItem);
  }
}
