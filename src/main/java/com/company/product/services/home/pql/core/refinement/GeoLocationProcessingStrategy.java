/*
 * Refinement strategy that resolves the installation's country code through an IP lookup service
 * and checks it against each button's geo-location list. validate rejects a button whose list is
 * empty, collect stores the country code in the shared context once, and match tests membership
 * through PqlList. The lookup URL comes from the update-check information, and the parsed response
 * is kept in a static field shared by every instance.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.ProductQualifiedLeadServiceException;
import com.company.product.services.home.pql.core.call.IpLookupResponse;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.PqlList;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.web.HttpClientUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class GeoLocationProcessingStrategy implements ProcessingStrategy {

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Autowired
	private UpdateCheckService updateCheckService;

	private static final String GEO_LOCATION = "geolocation";
	/**
	 * Volatile so a response parsed on one thread is seen by others; it is only set from a parse,
	 * so a lookup that throws leaves it null and the next collect tries again.
	 */
	private volatile static IpLookupResponse ipLookupResponse = null;

	private final Gson gson = SerializationUtils.getSharedGsonInstance();

	@Override
	public Pair<Boolean, String> validate(Object obj) {
		if (obj instanceof ProductQualifiedLeadButtonResponse) {
			final ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
			boolean result = true;
			String reason = "";
			if (button.hasGeoLocations()) {
				final PqlList locationList = button.getGeoLocations();
				// isEmpty is false for an ALL list, so only include or except lists with no values
				// fail here.
				if (locationList.isEmpty()) {
					reason = Lang.get("services.product.qualified.lead.field.empty.list", "button.geoLocations");
					result = false;
				}
			}
			return new ImmutablePair<>(result, reason);
		} else {
			return new ImmutablePair<>(Boolean.TRUE, "");
		}
	}

	@Override
	public void collect(Map<String, Object> context) throws Exception {
		if (!context.containsKey(GEO_LOCATION)) {
			IpLookupResponse resp = lookupIp();
			// The code is stored as returned; PqlList lowercases it when matching.
			String countryCode = resp.getCountryCode();
			context.put(GEO_LOCATION, countryCode);
		}
	}

	@Override
	public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
		String countryCode = (String) context.get(GEO_LOCATION);

		if (obj instanceof ProductQualifiedLeadButtonResponse) {
			final ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
			// A button without locations passes. PqlList.contains returns false for a null or
			// empty country code, even when the list is ALL or EXCEPT.
			final Boolean result = !button.hasGeoLocations() || button.getGeoLocations().contains(countryCode);
			final String reason = result ? ""
					: Lang.get("services.refine.product.qualified.lead.geo.location.not.match", button.getGeoLocations());
			return new ImmutablePair<>(result, reason);
		} else {
			return new ImmutablePair<>(Boolean.TRUE, "");
		}
	}

	// the lookup result is cached for the lifetime of the application
	private IpLookupResponse lookupIp() throws Exception {
		// No lock guards this check, so threads calling at once before the first result may each
		// send the request; the last parse stored wins.
		if (ipLookupResponse != null) {
			return ipLookupResponse;
		}
		CloseableHttpClient httpClient = null;
		HttpGet httpGet = null;
		try {
			httpClient = HttpClientUtils.createHttpClient(10 * 1000, 60 * 1000, 60 * 1000, !VersionService.isProductionMode());
			final ProductUpdateCheckResponse updateCheckResponse = updateCheckService.readProductUpdateInfo(true);
			httpGet = new HttpGet(updateCheckResponse.getIpLookupUrl());
			try (CloseableHttpResponse response = httpClient.execute(httpGet);) {
				final HttpEntity responseEntity = response.getEntity();
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					// The ##### pattern prints the status code without grouping separators, giving
					// text such as "503: Service Unavailable".
					final String reason = MessageFormat.format("{0,number,#####}: {1}",
							response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
					throw new ProductQualifiedLeadServiceException(reason);
				}

				// A response without an entity counts as empty and is rejected instead of being
				// parsed.
				final String responseText = responseEntity != null
						? EntityUtils.toString(responseEntity, StandardCharsets.UTF_8)
						: null;

				if (responseText == null) {
					throw new ProductQualifiedLeadServiceException(Lang.get("services.update.check.empty.response"));
				}

				ipLookupResponse = gson.fromJson(responseText, IpLookupResponse.class);

				return ipLookupResponse;
			}
		} finally {
			// Aborting and closing run whether the request succeeded or threw; their own errors go
			// to the alerter so they never replace the returned result or the original exception.
			if (httpGet != null) {
				try {
					httpGet.abort();
				} catch (Exception e) {
					alerter.error(e);
				}
			}

			if (httpClient != null) {
				try {
					httpClient.close();
				} catch (IOException e) {
					alerter.error(e);
				}
			}
		}
	}
}
