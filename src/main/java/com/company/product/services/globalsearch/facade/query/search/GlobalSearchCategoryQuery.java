package com.company.product.services.globalsearch.facade.query.search;

import java.util.List;

/**
 * The SQL queries one hypervisor type (or source) adds to a search category; each returns the
 * columns id, name, type, hvtype. When the search text is not empty the queries use the parameter
 * :searchText.
 */
public interface GlobalSearchCategoryQuery {

    List<String> buildSqlQueries(String searchText);
}
