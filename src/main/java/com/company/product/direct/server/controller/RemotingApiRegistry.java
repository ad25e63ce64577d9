/*
 * Builds a read-only index of the RPC API from a Spring context chain. Beans carrying
 * RemotingApiAction become one ActionInfo per listed interface, each holding the bean, a Gson made
 * from that bean's type adaptors, and the published methods grouped by name so overloads share one
 * list. Callers resolve a call in two steps: getAction by interface simple name, then findMethod
 * by method name and argument count. A method is published by its RemotingApiMethod flags, looked
 * up on the implementing class first and on the interface second.
 */
package com.company.product.direct.server.controller;

import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.GenericTypeResolver;
import org.springframework.core.annotation.AnnotationUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The published RPC API: every bean annotated with {@link RemotingApiAction}, registered under the
 * simple name of each interface it serves, with the interface methods that carry
 * {@link RemotingApiMethod} on the bean's class.
 */
public class RemotingApiRegistry {

    /** One published action: an API interface and the bean (its Spring proxy) serving it. */
    public static final class ActionInfo {
        private final String name;
        private final Class<?> apiInterface;
        private final Object bean;
        private final Gson gson;
        /**
         * Method name to its published overloads, in the order apiInterface.getMethods() returned
         * them; only build fills it.
         */
        private final Map<String, List<MethodInfo>> methods = new LinkedHashMap<>();

        ActionInfo(String name, Class<?> apiInterface, Object bean, Gson gson) {
            this.name = name;
            this.apiInterface = apiInterface;
            this.bean = bean;
            this.gson = gson;
        }

        public String getName() {
            return name;
        }

        public Class<?> getApiInterface() {
            return apiInterface;
        }

        /** The bean as Spring hands it out (its proxy), so security and transactions apply. */
        public Object getBean() {
            return bean;
        }

        /** Gson with this action's type adaptors. */
        public Gson getGson() {
            return gson;
        }

        public Map<String, List<MethodInfo>> getMethods() {
            return Collections.unmodifiableMap(methods);
        }

        /** The method of that name taking that many arguments; with one method of the name, that one. */
        public MethodInfo findMethod(String methodName, int argumentCount) {
            List<MethodInfo> candidates = methods.get(methodName);
            if (candidates == null || candidates.isEmpty()) {
                return null;
            }
            // The first overload whose parameter count matches wins, so with overloads of equal
            // arity the list order decides.
            for (MethodInfo m : candidates) {
                if (m.getMethod().getParameterCount() == argumentCount) {
                    return m;
                }
            }
            // A lone candidate is returned even when the count differs: with only save(a, b), a
            // call with 3 arguments still gets it, while overloads of 1 and 2 parameters called
            // with 3 give null.
            return candidates.size() == 1 ? candidates.get(0) : null;
        }
    }

    /** One published method: the interface method and its remoting flags. */
    public static final class MethodInfo {
        private final Method method;
        private final RemotingApiMethod flags;

        MethodInfo(Method method, RemotingApiMethod flags) {
            this.method = method;
            this.flags = flags;
        }

        public Method getMethod() {
            return method;
        }

        public RemotingApiMethod getFlags() {
            return flags;
        }

        /** Whether the method takes uploaded files (File or File[] parameters). */
        public boolean isFormHandler() {
            // Only parameters declared exactly as File or File[] count; a collection of files does
            // not.
            for (Class<?> t : method.getParameterTypes()) {
                if (t == File.class || t == File[].class) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Keyed by interface simple name; insertion order follows the scan, child context first.
     */
    private final Map<String, ActionInfo> actions;

    private RemotingApiRegistry(Map<String, ActionInfo> actions) {
        this.actions = actions;
    }

    public ActionInfo getAction(String name) {
        return name == null ? null : actions.get(name);
    }

    public Map<String, ActionInfo> getActions() {
        return Collections.unmodifiableMap(actions);
    }

    /** Reads the API from the context and its ancestors (the facades live in the root context). */
    public static RemotingApiRegistry build(ApplicationContext context) {
        Map<String, ActionInfo> actions = new LinkedHashMap<>();
        // Walking from the given context up through its parents registers child beans before
        // parent ones, which is what lets the containsKey check below keep the child's entry.
        for (ApplicationContext ctx = context; ctx != null; ctx = ctx.getParent()) {
            for (String beanName : ctx.getBeanNamesForAnnotation(RemotingApiAction.class)) {
                Object bean = ctx.getBean(beanName);
                // The class behind the proxy, so annotations on the implementation are found even
                // when the bean is a JDK proxy.
                Class<?> targetClass = AopUtils.getTargetClass(bean);
                RemotingApiAction actionAnnotation = AnnotationUtils.findAnnotation(targetClass, RemotingApiAction.class);
                // A bean listed by the context whose target class shows no RemotingApiAction is
                // skipped.
                if (actionAnnotation == null) {
                    continue;
                }
                // One Gson per bean, shared by every interface the annotation lists.
                Gson gson = createGson(actionAnnotation.typeAdaptors());
                for (Class<?> apiInterface : actionAnnotation.value()) {
                    // Only the simple name is used, so two interfaces with the same simple name in
                    // different packages map to one key and the first one seen keeps it.
                    String name = apiInterface.getSimpleName();
                    if (actions.containsKey(name)) {
                        // a child context's bean wins over its parent's
                        continue;
                    }
                    ActionInfo info = new ActionInfo(name, apiInterface, bean, gson);
                    // getMethods includes public methods inherited from super-interfaces; methods
                    // without flags are left out.
                    for (Method method : apiInterface.getMethods()) {
                        RemotingApiMethod flags = findFlags(targetClass, method);
                        if (flags != null) {
                            info.methods.computeIfAbsent(method.getName(), k -> new ArrayList<>()).add(new MethodInfo(method, flags));
                        }
                    }
                    actions.put(name, info);
                }
            }
        }
        return new RemotingApiRegistry(actions);
    }

    private static RemotingApiMethod findFlags(Class<?> targetClass, Method interfaceMethod) {
        try {
            // Looks up the public method with the same name and exact parameter types on the
            // target class; its annotation overrides the interface's.
            Method implementation = targetClass.getMethod(interfaceMethod.getName(), interfaceMethod.getParameterTypes());
            RemotingApiMethod flags = AnnotationUtils.findAnnotation(implementation, RemotingApiMethod.class);
            if (flags != null) {
                return flags;
            }
        } catch (NoSuchMethodException ignored) {
            // not implemented by the class itself: only the interface annotation can publish it
        }
        // Reached when the implementation has no annotation or no matching public method; null
        // here means the method is not published.
        return AnnotationUtils.findAnnotation(interfaceMethod, RemotingApiMethod.class);
    }

    /** The server's Gson set-up plus the given type adaptors. */
    public static Gson createGson(Class<?>[] typeAdaptors) {
        // The shared server set-up comes first, so the action's adaptors are added on top of it.
        GsonBuilder builder = SerializationUtils.createGsonSerializer();
        if (typeAdaptors != null) {
            for (Class<?> adaptorClass : typeAdaptors) {
                Object adaptor;
                try {
                    // Each adaptor needs a no-argument constructor; a failure here aborts the
                    // whole registry build.
                    adaptor = adaptorClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create type adaptor " + adaptorClass.getName(), e);
                }
                // Factories choose their own types, so they need no type resolution.
                if (adaptor instanceof TypeAdapterFactory factory) {
                    builder.registerTypeAdapterFactory(factory);
                    continue;
                }
                Class<?> adaptedType = resolveAdaptedType(adaptorClass);
                if (adaptedType == null) {
                    throw new IllegalStateException("type adaptor " + adaptorClass.getName()
                            + " is neither a TypeAdapterFactory nor a serializer, deserializer or TypeAdapter of one type");
                }
                // A hierarchy adapter, so subclasses of the adapted type are handled by the same
                // adaptor.
                builder.registerTypeHierarchyAdapter(adaptedType, adaptor);
            }
        }
        return builder.create();
    }

    private static Class<?> resolveAdaptedType(Class<?> adaptorClass) {
        // Checked in this order, so a class that is both deserializer and serializer is registered
        // under its JsonDeserializer type argument.
        if (JsonDeserializer.class.isAssignableFrom(adaptorClass)) {
            return GenericTypeResolver.resolveTypeArgument(adaptorClass, JsonDeserializer.class);
        }
        if (JsonSerializer.class.isAssignableFrom(adaptorClass)) {
            return GenericTypeResolver.resolveTypeArgument(adaptorClass, JsonSerializer.class);
        }
        if (TypeAdapter.class.isAssignableFrom(adaptorClass)) {
            return GenericTypeResolver.resolveTypeArgument(adaptorClass, TypeAdapter.class);
        }
        // Also reached through the branches above when the type argument cannot be resolved to a
        // class, which makes createGson throw.
        return null;
    }
}
