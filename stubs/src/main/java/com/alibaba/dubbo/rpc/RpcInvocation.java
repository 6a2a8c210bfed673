// Stands in for Dubbo 2.6.12's RpcInvocation, which the platform extended with the call's KDInvokeContext (setInvokeContext/getInvokeContext, called by RequestContextFilter); written from those callers and the members Dubbo's own classes use.
package com.alibaba.dubbo.rpc;

import com.alibaba.dubbo.common.URL;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;

/**
 * One call: method, argument types and values, string attachments, local attributes, the invoker
 * it runs on and the platform's invoke context (sent by the platform's codec with the request).
 */
public class RpcInvocation implements Invocation, Serializable {

    /**
     * Dubbo's class declares a different serialVersionUID, so Java-serialized invocations of this
     * stub and of Dubbo's class cannot be read as each other.
     */
    private static final long serialVersionUID = 1L;

    private static final String[] INVOKER_URL_KEYS = {"interface", "group", "timeout", "token", "application"};

    private String methodName;
    private Class<?>[] parameterTypes;
    private Object[] arguments;
    private Map<String, String> attachments;
    private Map<Object, Object> attributes = new HashMap<>(2);
    private transient Invoker<?> invoker;
    private transient KDInvokeContext invokeContext;

    public RpcInvocation() {
    }

    /** A copy of the call for another invoker, with that invoker's path, interface, group, version, timeout, token and application. */
    public RpcInvocation(Invocation invocation, Invoker<?> invoker) {
        this(invocation.getMethodName(), invocation.getParameterTypes(), invocation.getArguments(),
                new HashMap<>(invocation.getAttachments()), invocation.getInvoker());
        if (invocation instanceof RpcInvocation) {
            invokeContext = ((RpcInvocation) invocation).invokeContext;
        }
        if (invoker != null) {
            URL url = invoker.getUrl();
            setAttachment("path", url.getPath());
            for (String key : INVOKER_URL_KEYS) {
                if (url.hasParameter(key)) {
                    setAttachment(key, url.getParameter(key));
                }
            }
            if (url.hasParameter("version")) {
                setAttachment("version", url.getParameter("version", "0.0.0"));
            }
        }
    }

    public RpcInvocation(Invocation invocation) {
        this(invocation.getMethodName(), invocation.getParameterTypes(), invocation.getArguments(),
                invocation.getAttachments(), invocation.getInvoker());
    }

    public RpcInvocation(Method method, Object[] arguments) {
        this(method.getName(), method.getParameterTypes(), arguments, null, null);
    }

    public RpcInvocation(Method method, Object[] arguments, Map<String, String> attachment) {
        this(method.getName(), method.getParameterTypes(), arguments, attachment, null);
    }

    public RpcInvocation(String methodName, Class<?>[] parameterTypes, Object[] arguments) {
        this(methodName, parameterTypes, arguments, null, null);
    }

    public RpcInvocation(String methodName, Class<?>[] parameterTypes, Object[] arguments, Map<String, String> attachments) {
        this(methodName, parameterTypes, arguments, attachments, null);
    }

    public RpcInvocation(String methodName, Class<?>[] parameterTypes, Object[] arguments, Map<String, String> attachments,
            Invoker<?> invoker) {
        this.methodName = methodName;
        this.parameterTypes = parameterTypes != null ? parameterTypes : new Class<?>[0];
        this.arguments = arguments != null ? arguments : new Object[0];
        this.attachments = attachments != null ? attachments : new HashMap<>();
        this.invoker = invoker;
    }

    public KDInvokeContext getInvokeContext() {
        return invokeContext;
    }

    public void setInvokeContext(KDInvokeContext invokeContext) {
        this.invokeContext = invokeContext;
    }

    @Override
    public Invoker<?> getInvoker() {
        return invoker;
    }

    public void setInvoker(Invoker<?> invoker) {
        this.invoker = invoker;
    }

    @Override
    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    @Override
    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public void setParameterTypes(Class<?>[] parameterTypes) {
        this.parameterTypes = parameterTypes != null ? parameterTypes : new Class<?>[0];
    }

    @Override
    public Object[] getArguments() {
        return arguments;
    }

    public void setArguments(Object[] arguments) {
        this.arguments = arguments != null ? arguments : new Object[0];
    }

    @Override
    public Map<String, String> getAttachments() {
        return attachments;
    }

    public void setAttachments(Map<String, String> attachments) {
        this.attachments = attachments != null ? attachments : new HashMap<>();
    }

    public void setAttachment(String key, String value) {
        ownAttachments().put(key, value);
    }

    public void setAttachmentIfAbsent(String key, String value) {
        // putIfAbsent also replaces a key that is present with a null value, whereas Dubbo's class
        // keeps any key already present, null or not.
        ownAttachments().putIfAbsent(key, value);
    }

    public void addAttachments(Map<String, String> attachments) {
        if (attachments != null) {
            ownAttachments().putAll(attachments);
        }
    }

    public void addAttachmentsIfAbsent(Map<String, String> attachments) {
        if (attachments != null) {
            attachments.forEach(this::setAttachmentIfAbsent);
        }
    }

    @Override
    public String getAttachment(String key) {
        return attachments == null ? null : attachments.get(key);
    }

    /** The attachment, or the default when it is absent or empty. */
    @Override
    public String getAttachment(String key, String defaultValue) {
        String value = getAttachment(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    @Override
    public Object put(Object key, Object value) {
        return attributes.put(key, value);
    }

    @Override
    public Object get(Object key) {
        return attributes.get(key);
    }

    @Override
    public Map<Object, Object> getAttributes() {
        return attributes;
    }

    private Map<String, String> ownAttachments() {
        if (attachments == null) {
            attachments = new HashMap<>();
        }
        return attachments;
    }

    @Override
    public String toString() {
        return "RpcInvocation [methodName=" + methodName + ", parameterTypes=" + Arrays.toString(parameterTypes)
                + ", arguments=" + Arrays.toString(arguments) + ", attachments=" + attachments + "]";
    }
}
