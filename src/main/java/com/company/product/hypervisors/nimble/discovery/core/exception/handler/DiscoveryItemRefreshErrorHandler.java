/*
 * Handles a failed refresh of a discovery item: it logs the throwable, reports it to the user,
 * then marks the item INACCESSIBLE. handle drives the sequence, and notifyEvent gets an
 * ErrorEventProvider from getErrorEventProvider, which maps the throwable's class and type to one
 * of the injected providers and falls back to the internal-error one. The request's preferred
 * error target decides whether the provider builds an alarm, sent through the alerter, or an
 * alert, attached to the item's state. Reporting happens before the item is reattached, so the
 * providers see the item as it came in the request.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.operation.CrudDiscoveryItemOperation;
import com.company.product.lib.nimble.error.handler.HpeNimbleApiException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.operation.ManageStateOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DiscoveryItemRefreshErrorHandler {

  @Autowired
  @Qualifier(value = "AlerterDiscovery")
  private Alerter<EventConstants.SOURCE> alerter;
  @Autowired
  private ManageStateOperation manageStateOperation;
  @Autowired
  private CrudDiscoveryItemOperation crudOperation;

  /**
   * Each provider below builds both an alarm and an alert for one kind of failure, and
   * getErrorEventProvider is what chooses among them.
   */
  @Autowired
  private IncorrectCredentialEventProvider incorrectCredentialEventProvider;
  @Autowired
  private ServerCannotConnectEventProvider cannotConnectEventProvider;
  @Autowired
  private DuplicateEntryEventProvider duplicateEntryEventProvider;
  @Autowired
  private InternalErrorEventProvider internalErrorEventProvider;
  @Autowired
  private InsufficientPermissionEventProvider insufficientPermissionEventProvider;
  @Autowired
  private SystemNotSupportedErrorProvider systemNotSupportedErrorProvider;

  @Autowired
  private GenericResolver genericResolver;

  /**
   * Runs in a fixed order: log, notify, reattach, mark INACCESSIBLE. An exception thrown while a
   * provider builds the event is not caught here and leaves before the state change.
   */
  public void handle(final Throwable exception, final RefreshRequest request) {
    HpeNimbleDiscoveryItem discoveryItem = (HpeNimbleDiscoveryItem) request.getDiscoveryItem();

    alerter.error(exception);

    notifyEvent(exception, request);
    // The state change works on the item returned by reattach, not on the one taken from the
    // request.
    discoveryItem = genericResolver.reattach(discoveryItem);
    crudOperation.changeDiscoveryItemState(discoveryItem, Stateful.STATE.INACCESSIBLE);
  }

  private void notifyEvent(final Throwable exception, final RefreshRequest request) {
    HpeNimbleDiscoveryItem discoveryItem = (HpeNimbleDiscoveryItem) request.getDiscoveryItem();

    ErrorEventProvider errorEventProvider = getErrorEventProvider(exception);
    // Alarms go to the alerter under the DISCOVERY source; otherwise the alert is attached to the
    // item itself through manageStateOperation.
    if (request.getPreferredErrorTarget().isAlarm()) {
      AbstractEvent alarm = errorEventProvider.createAlarm(discoveryItem, exception);
      alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
    } else {
      Alert alert = errorEventProvider.createAlert(discoveryItem, exception);
      try {
        manageStateOperation.attachAlert(discoveryItem, alert);
      } catch (HypervisorDiscoveryServiceException e) {
        alerter.error(e);
      }
    }
  }

  /**
   * Maps the throwable by instanceof and then by its type. For example, an HpeNimbleApiException
   * of type UNAUTHORIZED gets insufficientPermissionEventProvider. Any unmatched type of either
   * exception class falls through to internalErrorEventProvider, and so does any other throwable
   * that is not a connection exception.
   */
  private ErrorEventProvider getErrorEventProvider(final Throwable exception) {
    if (exception instanceof HpeNimbleDiscoveryException) {
      HpeNimbleDiscoveryException discoveryException = (HpeNimbleDiscoveryException) exception;
      if (discoveryException.getExceptionType() == HpeNimbleDiscoveryException.ExceptionType.DUPLICATE_DISCOVERY_ITEM) {
        return duplicateEntryEventProvider;
      } else if (discoveryException.getExceptionType() == HpeNimbleDiscoveryException.ExceptionType.VERSION_NOT_SUPPORTED) {
        return systemNotSupportedErrorProvider;
      }
    } else if (exception instanceof HpeNimbleApiException) {
      HpeNimbleApiException apiException = (HpeNimbleApiException) exception;
      if (apiException.getType() == HpeNimbleApiException.ExceptionType.UNAUTHENTICATED) {
        return incorrectCredentialEventProvider;
      } else if (apiException.getType() == HpeNimbleApiException.ExceptionType.UNAUTHORIZED) {
        return insufficientPermissionEventProvider;
      } else if (apiException.getType() == HpeNimbleApiException.ExceptionType.SERVICE_UNAVAILABLE) {
        return cannotConnectEventProvider;
      }
    } else if (isServerDisconnectException(exception)) {
      return cannotConnectEventProvider;
    }
    return internalErrorEventProvider;
  }

  boolean isServerDisconnectException(final Throwable exception) {
    return Utils.isConnectionException(exception);
  }
}
