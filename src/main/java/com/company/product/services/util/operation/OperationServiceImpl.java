/*
 * Keeps a per-tenant registry of running operations keyed by UUID and stops them on request or
 * when the bean is destroyed. Each tenant lazily gets its own OperationHolder from the
 * TenantLocal, so every method acts on the calling thread's current tenant, and all access to any
 * holder locks the single operations object. Operations registered through registerUnique also
 * carry a vid, from which a target type and id are derived; stopAll can filter on that type, and a
 * second registration with the same vid is refused. Stopping works by calling stop() again every
 * 500 ms until no matching entry is left in the map or a pass limit is reached.
 */
package com.company.product.services.util.operation;

import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.call.StopAllResponse;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.operation.model.OperationHolder;
import com.company.product.services.util.operation.model.OperationMetadata;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class OperationServiceImpl implements OperationService {

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * One holder per tenant, created on the first get() in that tenant; this field is also the
	 * lock shared by every method below, across all tenants.
	 */
	private final TenantLocal<OperationHolder> operations = new TenantLocal<OperationHolder>() {
		@Override
		protected OperationHolder initialValue() {
			return new OperationHolder();
		}
	};


	@PreDestroy
	private void destroyMe() {
		alerter.l7info("services.operation.shutdown.start");
		// Covers every tenant at container shutdown; 60000 ms allows up to 121 stop passes.
		stopForAllTenants(60000);
		alerter.l7info("services.operation.shutdown.done");
	}

	@Override
	public void register(Operation operation) throws DuplicateOperationException {
		synchronized (operations) {
			Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
			// Without a vid the target type is null, so stopAll with a list of types does not
			// match this entry unless null is among them; an existing UUID is silently overwritten
			// by the put.
			saveOperation(null, operation, uuidToOperation);
		}
		if (GlobalSettingsService.isDebugMode())
			alerter.l7info("services.operation.register", operation.getName());
	}

	@Override
	public void registerUnique(String vid, Operation operation) throws DuplicateOperationException {
		synchronized (operations) {
			Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
			// Lookup and save share one lock, so two concurrent callers with the same vid cannot
			// both pass this check.
			OperationMetadata metadata = findOperationByVid(vid, uuidToOperation);
			if (metadata != null)
				throw new DuplicateOperationException(Lang.get("services.operation.duplicate"));

			saveOperation(vid, operation, uuidToOperation);

		}
		if (GlobalSettingsService.isDebugMode())
			alerter.l7info("services.operation.register.unique", operation.getName());
	}

	@Override
	public Operation get(String uuid) {
		Operation operation;
		synchronized (operations) {
			Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
			OperationMetadata metadata = uuidToOperation.get(uuid);
			operation = metadata == null ? null : metadata.getOperation();
		}
		return operation;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Operation> T getUnique(String vid) {
		Operation operation;
		synchronized (operations) {
			Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
			OperationMetadata metadata = findOperationByVid(vid, uuidToOperation);
			operation = metadata == null ? null : metadata.getOperation();
		}
		// Unchecked cast: if T does not match the stored class, the ClassCastException surfaces at
		// the caller's assignment.
		return (T) operation;
	}

	@Override
	public StopAllResponse stopAll(int timeout) throws InterruptedException {
		// null filter: stop operations of every target type
		return doStopAll(timeout, (HasTypeId[]) null);
	}

	@Override
	public StopAllResponse stopAll(int timeout, HasTypeId... targetTypes) throws InterruptedException {
		return doStopAll(timeout, targetTypes);
	}

	private StopAllResponse doStopAll(int timeout, @N HasTypeId... targetTypes) throws InterruptedException {
		int counter = 0;
		// Worked example: timeout 1000 gives maxCounterValue 2, and since the counter is compared
		// before it is incremented, at most three stop passes run (about 1500 ms of sleeping)
		// before the break; any timeout below 500 gives a single pass.
		int maxCounterValue = timeout / 500;
		boolean aliveLeft = true;
		List<String> aliveNames = Collections.emptyList();
		Set<HasTypeId> filter = null;
		if (targetTypes != null) {
			filter = new HashSet<>();
			Collections.addAll(filter, targetTypes);
		}
		while (aliveLeft) {
			// Reset each pass, so the loop ends as soon as a pass finds no matching entry left in
			// the map.
			aliveLeft = false;
			synchronized (operations) {
				Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
				for (OperationMetadata operationMetadata : uuidToOperation.values()) {
					if (filter == null || filter.contains(operationMetadata.getTargetType())) {
						aliveLeft = true;
						// stop() is called again on every later pass while the entry stays
						// registered.
						operationMetadata.getOperation().stop();
					}
				}
			}
			// The sleep is outside the lock, so register and unregister can proceed meanwhile.
			if (aliveLeft) {
				Thread.sleep(500L);
			}
			// At the limit, names of matching operations still registered go into the response;
			// aliveLeft is usually still true then, making success false.
			if (counter++ == maxCounterValue) {
				aliveNames = collectExistingOperationsInfo(filter);
				break;
			}
		}
		return new StopAllResponse(!aliveLeft, aliveNames);
	}

	private void stopForAllTenants(int timeout) {
		try {
			int counter = 0;
			int maxCounterValue = timeout / 500;
			// Array wrapper because the anonymous closure cannot assign a captured local variable.
			boolean[] aliveLeft = new boolean[] { true };
			do {
				// Returns early once a full pass over all tenants found nothing registered.
				if (!aliveLeft[0])
					return;
				aliveLeft[0] = false;
				// The lock is held while every tenant's operations are stopped.
				synchronized (operations) {
					operations.eachTenantNoException(new RunAsClosure() {
						@Override
						public <T>T execute() {
							Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
							for (OperationMetadata operationMetadata : uuidToOperation.values()) {
								aliveLeft[0] = true;
								operationMetadata.getOperation().stop();
							}
							return null;
						}
					});
				}
				if (aliveLeft[0]) {
					Thread.sleep(500L);
				}
			} while (counter++ != maxCounterValue);
		} catch (InterruptedException e) {
			// An interrupt during the sleep ends the loop; it is only logged.
			alerter.error(e);
		}
	}

	private List<String> collectExistingOperationsInfo(@N Set<HasTypeId> filter) {
		List<String> targetList = new ArrayList<>();
		synchronized (operations) {
			Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
			for (OperationMetadata operationMetadata : uuidToOperation.values()) {
				// Same rule as doStopAll: a null filter keeps every entry.
				if (filter != null && !filter.contains(operationMetadata.getTargetType())) {
					continue;
				}
				Operation operation = operationMetadata.getOperation();
				targetList.add(Lang.get("services.operation.log.line", operation.getClass().getSimpleName(),
						operation.getName()));
			}
		}

		return targetList;
	}

	@Override
	public boolean unregister(Operation operation) {
		// A null argument returns false without touching the map; otherwise the result says
		// whether an entry was removed.
		return (operation == null) ? false : removeByUuid(operation.getUuid());
	}

	@Override
	public boolean unregister(String uuid) {
		return (uuid == null) ? false : removeByUuid(uuid);
	}

	private boolean removeByUuid(String uuid) {
		OperationMetadata metadata = null;
		synchronized (operations) {
			Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
			metadata = uuidToOperation.remove(uuid);
		}
		// Logging happens after the lock is released.
		if (GlobalSettingsService.isDebugMode() && metadata != null)
			alerter.l7info("services.operation.unregister", metadata.getOperation().getName());
		return metadata != null;
	}

	private OperationMetadata findOperationByVid(String vid, Map<String, OperationMetadata> uuidToOperation) {
		OperationMetadata metadata = null;
		for (OperationMetadata operationMetadata : uuidToOperation.values()) {
			// The null check applies to the stored vid; the argument itself is dereferenced, so it
			// must not be null once any stored entry has a vid. The first match wins.
			if (operationMetadata.getVid() != null && vid.equals(operationMetadata.getVid())) {
				metadata = operationMetadata;
				break;
			}
		}
		return metadata;
	}

	private void saveOperation(@N String vid, Operation operation, Map<String, OperationMetadata> uuidToOperation) {
		// The back-reference is set before the entry is stored.
		operation.setOperationService(this);
		OperationMetadata operationMetadata;
		if (vid != null) {
			// fromVid splits the vid into a type name and a Long id; the name resolves to a
			// TypeInfo whose type becomes the target type that stopAll filters on.
			Pair<String, Long> vidInfo = InventoryTypeService.fromVid(vid);
			TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(vidInfo.getOne());
			operationMetadata = new OperationMetadata(operation, vid, typeInfo.getType(), vidInfo.getTwo());
		} else {
			operationMetadata = new OperationMetadata(operation, null, null, null);
		}
		uuidToOperation.put(operation.getUuid(), operationMetadata);
	}
}
