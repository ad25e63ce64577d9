/*
 * Maps a list of Office365DiscoveryItem.DISCOVERY_SERVICE constants to one semicolon-separated
 * text column and back. It is a @Converter without autoApply, so it applies only to attributes
 * that name it in @Convert.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

@Converter
public class EnumListConverter implements AttributeConverter<List<Office365DiscoveryItem.DISCOVERY_SERVICE>, String> {
    private static final String GROUP_DELIMITER = ";";

    @Override
    public String convertToDatabaseColumn(List<Office365DiscoveryItem.DISCOVERY_SERVICE> valuesEnumList) {
        // Null and empty lists both become an empty string, and that reads back as an empty list,
        // so a null list is never restored.
        if (CollectionUtils.isNullOrEmpty(valuesEnumList)) return "";

        final List<String> valueList = new ArrayList<>();
        for (Office365DiscoveryItem.DISCOVERY_SERVICE elem : valuesEnumList) {
            valueList.add(elem.name());
        }
        // Constant names are joined in list order, so two constants X and Y give X;Y. Duplicates
        // are kept.
        return String.join(GROUP_DELIMITER, valueList);
    }

    @Override
    public List<Office365DiscoveryItem.DISCOVERY_SERVICE> convertToEntityAttribute(String discoveryServiceStr) {
        final List<Office365DiscoveryItem.DISCOVERY_SERVICE> discoveryServiceList = new ArrayList<>();
        if (StringUtils.isEmpty(discoveryServiceStr)) return discoveryServiceList;

        // StringTokenizer drops empty tokens, so ;X;;Y; reads back as [X, Y].
        final StringTokenizer st = new StringTokenizer(discoveryServiceStr, GROUP_DELIMITER);
        while (st.hasMoreTokens()) {
            // valueOf throws IllegalArgumentException for any stored name that is not a current
            // constant. Renaming or removing a constant therefore breaks reading rows that still
            // hold the old name. Matching is also case- and whitespace-sensitive.
            discoveryServiceList.add(Office365DiscoveryItem.DISCOVERY_SERVICE.valueOf(st.nextToken()));
        }
        return discoveryServiceList;
    }
}
