/*
 * Tracks, for each tenant, when each transporter was last released from a lock. An unlock event
 * stores the current time, a lock event removes the entry, and a transporter-removed event removes
 * it too. So getLastAccessTime returns a time only for a transporter that is unlocked and has been
 * unlocked at least once since tracking began, and returns null otherwise. The listeners are
 * registered with the transporter alerter at master startup. Disabling or removing a tenant drops
 * that tenant's map.
 */
package com.company.product.services.transporter.core;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.transporter.core.event.TransporterRemovedEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.event.ObjectLockedEvent;
import com.company.product.services.util.lock.event.ObjectUnlockedEvent;
import com.company.product.services.util.lock.model.LockMetadata;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TransporterAccessMonitorService implements TenantLifecycleAware
{
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * A single monitor shared across all tenants guards every read and write of the HashMap, which
     * does no locking of its own.
     */
    private final Object LOCK = new Object();

    // Map< transporter id, Last_access_time >
    private TenantLocal<Map<Long,DateTime>> lastAccessTimeMap = new TenantLocal<Map<Long,DateTime>>()
        {
            @Override
            protected Map<Long, DateTime> initialValue()
            {
                return new HashMap<>();
            }
        };

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception
    {
        // Registration happens only at master-tenant startup, which hands this instance to the
        // alerter so its @EventListener methods receive events.
        if ( request.isMasterTenant() && request.isStartup() )
        {
            alerter.addListenersForInstance( this );
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception
    {
        // Disabling and removing a tenant both discard that tenant's map, so a re-enabled tenant
        // starts with no recorded access times.
        removeAllTenantData(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request)
    {
        removeAllTenantData(request.getTid());
    }

    private void removeAllTenantData(final String tid)
    {
        synchronized (LOCK)
        {
            lastAccessTimeMap.remove(tid);
        }
    }

    @EventListener
    private void onObjectLocked(ObjectLockedEvent event)
    {
        LockMetadata lm = event.getLockMetadata();
        // Locks on other resource types are ignored, because only transporter ids are tracked.
        if ( ResourceConstants.TYPE.TRANSPORTER.equals( lm.getLockResult().getType() ) )
        {
            synchronized (LOCK)
            {
                // While a transporter is locked its entry is absent, so getLastAccessTime returns
                // null for it.
                lastAccessTimeMap.get().remove( lm.getLockResult().getId() );
            }
        }
    }

    @EventListener
    private void onObjectUnlocked(ObjectUnlockedEvent event)
    {
        LockMetadata lm = event.getLockMetadata();
        if ( ResourceConstants.TYPE.TRANSPORTER.equals( lm.getLockResult().getType() ) )
        {
            synchronized (LOCK)
            {
                // Overwrites any earlier time. For example, unlocking transporter 7 at 10:00 and
                // again at 10:05 leaves 10:05.
                lastAccessTimeMap.get().put( lm.getLockResult().getId(), DatetimeUtils.getCurrentDatetime() );
            }
        }
    }

    @EventListener
    private void onTransporterRemoved(TransporterRemovedEvent event)
    {
        synchronized (LOCK)
        {
            // The event's lParam is used as the removed transporter's id key.
            lastAccessTimeMap.get().remove( event.getLParam() );
        }
    }

    public DateTime getLastAccessTime(TransporterHost th)
    {
        synchronized ( LOCK )
        {
            // An absent id gives null. For example, transporter 7 unlocked at 10:05 returns 10:05,
            // and once it is locked again it returns null.
            return lastAccessTimeMap.get().containsKey( th.getId() ) ? lastAccessTimeMap.get().get( th.getId() ) : null;
        }
    }

}
