/*
 * Builds inventory nodes from domain objects by handing each source to a subclass method chosen by
 * the source's class. After injection, init scans the methods that ClassUtils.getAllMethods
 * returns for the runtime class. It registers each private or protected method that returns an
 * InventoryNode under the type of its first parameter. create and createExtended then look up that
 * method and invoke it with the source and a flag for extended info, and the children variants
 * only attach children to the node built that way. The registration map is filled once in init and
 * only read afterwards.
 */
package com.company.product.services.inventory.facade.factory;

import com.company.product.api.services.inventory.model.BackupObjectNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.facade.integration.InventoryNodeFactory;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.clazz.ClassUtils;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractInventoryNodeFactory implements InventoryNodeFactory {

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;
    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    /**
     * Maps a source class to the instantiator that accepts it; when two matching methods share a
     * first parameter type, put keeps whichever was scanned later.
     */
    private Map<Class, Method> instantiators = new HashMap<>(10);

    @PostConstruct
    private void init() {
        Method[] methods = ClassUtils.getAllMethods(this.getClass());
        for (Method m : methods) {
            // Methods are selected by modifiers and return type alone, so each matching method
            // must take at least one parameter, and doCreate calls it with exactly two: the source
            // and a boolean.
            if ((Modifier.isPrivate(m.getModifiers()) || Modifier.isProtected(m.getModifiers())) &&
                    InventoryNode.class.isAssignableFrom(m.getReturnType())) {
                Class supportedClass = m.getParameterTypes()[0];
                instantiators.put(supportedClass, m);
                // Required because doCreate invokes these reflectively from this class, and
                // private methods declared in a subclass would otherwise be inaccessible.
                m.setAccessible(true);
            }
        }
    }

    @Override
    public Collection<Class> getManagedClasses() {
        // Returns the map's key set view, which holds exactly the classes registered by init.
        return instantiators.keySet();
    }

    @Override
    public InventoryNode create(Identifiable source) throws InventoryNodeFactoryException {
        return doCreate(source, false);
    }

    @Override
    public InventoryNode createExtended(Identifiable source) throws InventoryNodeFactoryException {
        return doCreate(source, true);
    }

    @Override
    public InventoryNode createWithChildren(Identifiable source, List<InventoryNode> children) throws InventoryNodeFactoryException {
        return create(source).setChildren(children);
    }

    @Override
    public InventoryNode createExtendedWithChildren(Identifiable source, List<InventoryNode> children) throws InventoryNodeFactoryException {
        return createExtended(source).setChildren(children);
    }

    /**
     * Lookup is by the exact class returned by CommonUtils.resolveClass, not by assignability, so
     * a subtype of a registered class is rejected unless it is registered itself. Any exception
     * from the reflective call, including one thrown inside the instantiator, is rethrown wrapped
     * in InventoryNodeFactoryException.
     */
    private InventoryNode doCreate(Identifiable source, boolean fillInExtendedInfo) throws InventoryNodeFactoryException {
        if (source == null) {
            throw new InventoryNodeFactoryException(Lang.get("services.inventorycollector.no.object"));
        } else if (!instantiators.containsKey(CommonUtils.resolveClass(source))) {
            throw new InventoryNodeFactoryException(Lang.get("services.inventorycollector.no.instantiator", CommonUtils.resolveClass(source).toString()));
        }
        try {
            return (InventoryNode) instantiators.get(CommonUtils.resolveClass(source)).invoke(this, source, fillInExtendedInfo);
        } catch (Exception e) {
            throw new InventoryNodeFactoryException(e);
        }
    }

    /**
     * Selects the storage-snapshot integration keyed by the VM's hypervisor type and delegates to
     * it; the result is used directly, so an integration must exist for that type.
     */
    protected GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(VirtualMachine vm) {
        final StorageSnapshotServiceIntegration integration = integrationLocatorService
                .getIntegrations(StorageSnapshotServiceIntegration.class)
                .get(vm.getHvType());
        return integration.getSupportedStorageSnapshot(vm);
    }

    @Override
    public String createNameWithDescription(final BackupObjectNode node) {
        // placeholder, overridden in factories that need it
        return null;
    }

}
