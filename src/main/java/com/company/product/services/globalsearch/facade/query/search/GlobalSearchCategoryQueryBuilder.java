/*
 * Base for the builders of the category queries. A subclass builds the Hibernate query and names
 * its category; callers set the text and the limit, then call getResults, which applies the limit,
 * binds the text and maps each row to an item with the transformer.
 */
package com.company.product.services.globalsearch.facade.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.math.BigInteger;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.Query;
import org.hibernate.transform.BasicTransformerAdapter;
import org.hibernate.transform.ResultTransformer;

/**
 * Builds and runs the query of one global search category. The query returns the columns id, name,
 * type, hvType and, optionally, specificInfo; each row becomes an {@link ItemDto} whose vid is the type
 * and the id. The search text is bound as :searchText when it is not empty; at most {@code limit}
 * rows are read. Runs in the caller's transaction.
 */
public abstract class GlobalSearchCategoryQueryBuilder {

    /**
     * Held for subclasses that build their queries.
     */
    protected final IntegrationLocatorService integrationLocatorService;
    protected final SessionFactory sessionFactory;
    /**
     * Holds the pattern already prepared by setSearchText, or null.
     */
    protected String searchText;
    /**
     * MAX_VALUE stands for no limit, so no maximum is set on the query.
     */
    protected int limit = Integer.MAX_VALUE;

    protected GlobalSearchCategoryQueryBuilder(final IntegrationLocatorService integrationLocatorService, final SessionFactory sessionFactory) {
        this.integrationLocatorService = integrationLocatorService;
        this.sessionFactory = sessionFactory;
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * The search text as the queries compare it: lower case, matching anywhere in the name.
     */
    public GlobalSearchCategoryQueryBuilder setSearchText(final String searchText) {
        // The text is lower-cased in the default locale: for example, Foo becomes %foo%, while
        // null or empty becomes null.
        this.searchText = StringUtils.isEmpty(searchText) ? null : "%" + searchText.toLowerCase() + "%";
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public GlobalSearchCategoryQueryBuilder setLimit(final int limit) {
        // 0 or a negative limit means no limit.
        this.limit = limit <= 0 ? Integer.MAX_VALUE : limit;
        return this;
    }

    /**
     * Must declare :searchText whenever searchText is not null, since getResults binds it by that
     * name.
     */
    protected abstract Query buildQuery();

    /**
     * Its string form is stored in each item's category.
     */
    protected abstract ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory();

    @SuppressWarnings("unchecked")
    public List<ItemDto> getResults() {
        final Query query = buildQuery();
        // The row cap is applied by the query itself, not after the rows are read.
        if (limit != Integer.MAX_VALUE) {
            query.setMaxResults(limit);
        }
        // No parameter is bound for an empty text, so a query for that case must not use it.
        if (!StringUtils.isEmpty(searchText)) {
            query.setParameter("searchText", searchText);
        }
        // Each row goes through the transformer, so the list holds ItemDto values.
        return query.setResultTransformer(getResultTransformer()).list();
    }

    protected ResultTransformer getResultTransformer() {
        // The category is read once per result set, not once per row.
        final String category = getCategory().toString();
        return new BasicTransformerAdapter() {
            private static final long serialVersionUID = 1L;

            @Override
            public Object transformTuple(final Object[] tuple, final String[] aliases) {
                // A native query may return the id as a BigInteger or another Number, or as text;
                // toLong accepts each.
                final Long id = toLong(tuple[0]);
                // The type text also forms the vid below.
                final String type = tuple[2] == null ? null : tuple[2].toString();
                return new ItemDto()
                        .setId(id)
                        .setName(tuple[1] == null ? null : tuple[1].toString())
                        .setType(type)
                        .setVid(type == null || id == null ? null : InventoryTypeService.toVid(type, id))
                        .setHvType(toHvType(tuple.length > 3 ? tuple[3] : null))
                        .setCategory(category)
                        .setSpecificInfo(tuple.length > 4 ? tuple[4] : null);
            }
        };
    }

    /**
     * Any Number becomes its long value; any other value is parsed as a decimal integer.
     */
    private static Long toLong(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number number) {
            return number.longValue();
        }
        return new BigInteger(value.toString()).longValue();
    }

    /**
     * An enum gives its name. A number is an HvType ordinal, so 0 gives the first constant's name.
     * Anything else gives its string form.
     */
    private static String toHvType(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Enum<?> hvType) {
            return hvType.name();
        }
        if (value instanceof Number number) {
            return CommonConstants.HvType.values()[number.intValue()].name();
        }
        return value.toString();
    }
}
