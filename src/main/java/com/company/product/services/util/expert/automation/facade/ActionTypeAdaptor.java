/*
 * Gson adapter for the polymorphic action DTO. deserialize reads the "type" property, checks that
 * it is a bare name, loads the class of that simple name from the base DTO's package and checks
 * that it is a concrete subtype. It then binds the whole object with a separate plain Gson that
 * knows nothing of this adapter. serialize writes with the same plain instance, using the runtime
 * class.
 */
package com.company.product.services.util.expert.automation.facade;

import com.company.product.api.services.util.expert.automation.dto.AutomationWorkflowActionDto;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Reads and writes workflow action DTOs as JSON: the "type" property names the concrete DTO class
 * (its simple name, in the package of AutomationWorkflowActionDto).
 */
public class ActionTypeAdaptor implements JsonDeserializer<AutomationWorkflowActionDto>, JsonSerializer<AutomationWorkflowActionDto> {

	/**
	 * No adapters are registered here, so values are bound by Gson's default reflection only.
	 */
	private static final Gson PLAIN = new Gson();

	@Override
	public AutomationWorkflowActionDto deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// A JSON null yields a null action rather than an error.
		if (json == null || json.isJsonNull()) {
			return null;
		}
		JsonObject object = json.getAsJsonObject();
		JsonElement type = object.get("type");
		if (type == null || type.isJsonNull()) {
			throw new JsonParseException("workflow action without type");
		}
		String typeName = type.getAsString();
		// Only letters, digits and underscores pass, so a name with dots cannot reach a class
		// outside the DTO package. For example, "RunShellScriptActionDto" passes and "a.B" is
		// rejected.
		if (!typeName.matches("[A-Za-z0-9_]+")) {
			throw new JsonParseException("invalid workflow action type: " + typeName);
		}
		Class<?> dtoClass;
		try {
			dtoClass = Class.forName(AutomationWorkflowActionDto.class.getPackageName() + "." + typeName);
		} catch (ClassNotFoundException e) {
			throw new JsonParseException("unknown workflow action type: " + typeName, e);
		}
		// A class that exists in the package but is not an action DTO is refused, and so is an
		// abstract one.
		if (!AutomationWorkflowActionDto.class.isAssignableFrom(dtoClass) || Modifier.isAbstract(dtoClass.getModifiers())) {
			throw new JsonParseException("not a workflow action type: " + typeName);
		}
		return (AutomationWorkflowActionDto) PLAIN.fromJson(object, dtoClass);
	}

	@Override
	public JsonElement serialize(AutomationWorkflowActionDto src, Type typeOfSrc, JsonSerializationContext context) {
		// The runtime class is used so that the subclass's own fields are written, not just those
		// of the declared base type.
		return PLAIN.toJsonTree(src, src.getClass());
	}
}
