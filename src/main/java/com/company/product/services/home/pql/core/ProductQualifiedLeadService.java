/*
 * Downloads a JSON offer list from the link in the product update info. Every ProcessingStrategy
 * first collects installation facts into one shared context map, then validates and matches the
 * header and each button against it. The accepted results go into volatile fields that the getters
 * read, and the uuids of the accepted buttons are synchronised to ProductQualifiedLeadButton rows,
 * so each row keeps the time it was first added. refresh is the entry point, and collection must
 * finish for all strategies before accept runs, because matching reads the context they filled.
 */
package com.company.product.services.home.pql.core;

import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadHeaderResponse;
import com.company.product.services.home.pql.core.model.ProductQualifiedLeadButton;
import com.company.product.services.home.pql.core.refinement.ProcessingStrategy;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.web.HttpClientUtils;
import com.company.product.services.util.version.VersionService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The product-qualified-lead offers (buttons of the web console that point to an upgrade, a
 * trial extension...): the offer list is read from the address the update check names, each
 * offer is validated and matched against this installation by every ProcessingStrategy, and the
 * offers that match are kept (ProductQualifiedLeadButton rows) until they no longer match.
 * Refreshed once a day for the master tenant.
 */
@Service("productQualifiedLeadService")
public class ProductQualifiedLeadService implements TenantLifecycleAware {

    /**
     * The offer list as the offer server sends it.
     */
    public static class OfferList {
        /**
         * Gson fills these fields through reflection, so they need no accessors; a field stays
         * null when its key is missing from the JSON.
         */
        private ProductQualifiedLeadHeaderResponse header;
        private List<ProductQualifiedLeadButtonResponse> buttons;
    }

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private UpdateCheckService updateCheckService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Holds every ProcessingStrategy bean. With an empty list accept finds no criterion that
     * rejects, so every offer would be accepted.
     */
    @Autowired
    private List<ProcessingStrategy> strategies;

    /**
     * refresh replaces this list as a whole and this class never changes it in place, so a reader
     * sees either the old list or the new one; it is empty until the first successful refresh.
     */
    private volatile List<ProductQualifiedLeadButtonResponse> matchedButtons = new ArrayList<>();
    /**
     * Null until a refresh accepts a header, and set back to null when a later list has no header
     * or its header is rejected.
     */
    private volatile ProductQualifiedLeadHeaderResponse header;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // Only the master tenant's enablement schedules the daily refresh.
        if (!request.isMasterTenant()) {
            return;
        }
        String taskName = Lang.get("services.product.qualified.lead.task.refresh");
        Schedule schedule = Schedule.createPeriodical(taskName, ScheduleConstants.EveryType.DAY, 1).beSilent();
        taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), schedule, (TaskClosure) factory -> refresh());
    }

    public List<ProductQualifiedLeadButtonResponse> getMatchedButtons() {
        return matchedButtons;
    }

    public ProductQualifiedLeadHeaderResponse getHeader() {
        return header;
    }

    /**
     * Reads the offers and keeps the ones that match this installation.
     */
    public void refresh() throws ProductQualifiedLeadServiceException {
        try {
            // If the download fails, refresh ends before any field changes, so the previous offers
            // stay shown.
            OfferList offers = download();
            Map<String, Object> context = new HashMap<>();
            for (ProcessingStrategy strategy : strategies) {
                try {
                    // A strategy that fails to collect is logged and skipped, so the other
                    // strategies still fill the context.
                    strategy.collect(context);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            // The header goes through the same accept check as the buttons.
            ProductQualifiedLeadHeaderResponse newHeader = offers.header != null && accept(offers.header, context) ? offers.header : null;
            List<ProductQualifiedLeadButtonResponse> matched = new ArrayList<>();
            // A list without buttons yields no matches, and store then removes every stored row.
            if (offers.buttons != null) {
                for (ProductQualifiedLeadButtonResponse button : offers.buttons) {
                    if (accept(button, context)) {
                        matched.add(button);
                    }
                }
            }
            // The fields are set before store runs, so if store fails they already hold the new
            // results while the rows still hold the old ones.
            header = newHeader;
            matchedButtons = matched;
            store(matched);
            alerter.l7info("services.product.qualified.lead.refreshed", matched.size());
        } catch (ProductQualifiedLeadServiceException e) {
            // This class's own exceptions pass through unchanged; any other failure is wrapped
            // once.
            throw e;
        } catch (Throwable t) {
            throw new ProductQualifiedLeadServiceException(t);
        }
    }

    /**
     * An offer is shown when every criterion accepts it as valid and matching. A criterion whose
     * value could not be collected rejects it.
     */
    private boolean accept(Object offer, Map<String, Object> context) {
        // Strategies are asked in list order and the first rejection ends the check, so only the
        // first failing validation is logged.
        for (ProcessingStrategy strategy : strategies) {
            try {
                Pair<Boolean, String> valid = strategy.validate(offer);
                // A null or false flag counts as invalid; a null pair throws, and the catch below
                // rejects the offer.
                if (!Boolean.TRUE.equals(valid.getOne())) {
                    alerter.l7info("services.product.qualified.lead.invalid", valid.getTwo());
                    return false;
                }
                Pair<Boolean, String> match = strategy.match(offer, context);
                if (!Boolean.TRUE.equals(match.getOne())) {
                    // A mismatch is expected and is not logged.
                    return false;
                }
            } catch (Throwable t) {
                // An error in any criterion rejects only this offer and does not fail the refresh.
                return false;
            }
        }
        return true;
    }

    private void store(List<ProductQualifiedLeadButtonResponse> matched) throws Exception {
        // The inserts and the removals both run inside one gr.write call.
        gr.write(() -> {
            Set<String> uuids = new HashSet<>();
            for (ProductQualifiedLeadButtonResponse button : matched) {
                // A button without a uuid is still shown but gets no row.
                if (button.getUuid() == null) {
                    continue;
                }
                uuids.add(button.getUuid());
                if (gr.getByUuid(ProductQualifiedLeadButton.class, button.getUuid()) == null) {
                    // Only new uuids get a row, so an existing row keeps the time it was first
                    // added.
                    gr.save(new ProductQualifiedLeadButton().setUuid(button.getUuid()).setAdded(DatetimeUtils.getCurrentDatetime()));
                }
            }
            // Rows whose uuid no longer matches are removed: with stored A and B and matched B and
            // C, C is saved, B is kept and A is removed.
            for (ProductQualifiedLeadButton stored : gr.getAll(ProductQualifiedLeadButton.class)) {
                if (!uuids.contains(stored.getUuid())) {
                    gr.remove(stored);
                }
            }
        });
    }

    private OfferList download() throws Exception {
        ProductUpdateCheckResponse updateInfo = updateCheckService.readProductUpdateInfo(true);
        String link = updateInfo.getPqlDownloadLink();
        // Without a link nothing is downloaded, and refresh fails with this exception.
        if (StringUtils.isBlank(link)) {
            throw new ProductQualifiedLeadServiceException(Lang.get("services.product.qualified.lead.no.link"));
        }
        // Try-with-resources closes the response and then the client, also on the error paths
        // below; the last argument depends on whether the product runs in production mode.
        try (CloseableHttpClient httpClient = HttpClientUtils.createHttpClient(10 * 1000, 60 * 1000, 60 * 1000, !VersionService.isProductionMode());
             CloseableHttpResponse response = httpClient.execute(new HttpGet(link))) {
            // Any status other than 200, or a response with no body, fails with the status code
            // and reason phrase, for example "404: Not Found".
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null) {
                throw new ProductQualifiedLeadServiceException(response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
            }
            String text = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            OfferList offers = SerializationUtils.getSharedGsonInstance().fromJson(text, OfferList.class);
            // Gson returns null for an empty body, and this is reported as an empty response.
            if (offers == null) {
                throw new ProductQualifiedLeadServiceException(Lang.get("services.update.check.empty.response"));
            }
            return offers;
        }
    }
}
