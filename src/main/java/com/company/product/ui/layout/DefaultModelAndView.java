package com.company.product.ui.layout;

import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.Map;

import org.springframework.web.servlet.ModelAndView;

/**
 * The model and view of a console page. Objects handed to the page's script are encoded as JSON
 * ({@link #encodeObject(Object)}).
 */
public class DefaultModelAndView extends ModelAndView {

    private static final Gson GSON = SerializationUtils.createGsonSerializer().create();

    public DefaultModelAndView(String viewName, Map<String, ?> model) {
        super(viewName, model);
    }

    /**
     * The object as JSON, null for null.
     */
    public static String encodeObject(Object object) {
        return object == null ? null : GSON.toJson(object);
    }
}
