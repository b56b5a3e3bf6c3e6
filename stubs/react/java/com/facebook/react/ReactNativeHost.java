// Stand-in for the outside library React Native (com.facebook.react:react-android): no JavaScript engine runs here;
// the app-wide host. It builds the native modules of its packages on first use, keeps the launch options
// of each started JavaScript application (the component name and its options as the activity gave them)
// and lets the JavaScript side's calls reach the modules' @ReactMethod methods (callNativeMethod).
package com.facebook.react;

import android.app.Application;
import android.os.Bundle;

import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {

    private final Application application;
    private ReactApplicationContext reactContext;
    private List<ReactPackage> packages;
    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private final Map<String, Bundle> runningApplications = new HashMap<>();

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected JSIModulePackage getJSIModulePackage() {
        return null;
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public synchronized boolean hasInstance() {
        return reactContext != null;
    }

    /**
     * Creates the instance on first use: the context and the native modules of every package, which it keeps.
     */
    public synchronized ReactApplicationContext getReactApplicationContext() {
        if (reactContext == null) {
            ReactApplicationContext context = new ReactApplicationContext(application);
            // The JSI modules would be installed into the JavaScript runtime, which does not exist here.
            getJSIModulePackage();
            // The packages are kept for the host's life, as their modules may hold them only weakly.
            packages = getPackages();
            for (ReactPackage reactPackage : packages) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    // A later module with the same name silently replaces the earlier one here,
                    // whereas React Native throws unless the module allows overriding.
                    nativeModules.put(module.getName(), module);
                }
            }
            reactContext = context;
        }
        return reactContext;
    }

    public synchronized NativeModule getNativeModule(String name) {
        getReactApplicationContext();
        return nativeModules.get(name);
    }

    public synchronized void startApplication(String moduleName, Bundle launchOptions) {
        getReactApplicationContext();
        runningApplications.put(moduleName, launchOptions != null ? new Bundle(launchOptions) : new Bundle());
    }

    public synchronized void stopApplication(String moduleName) {
        runningApplications.remove(moduleName);
    }

    public synchronized boolean isApplicationRunning(String moduleName) {
        return runningApplications.containsKey(moduleName);
    }

    /**
     * The launch options the running application moduleName was started with, or null when it is not running.
     */
    public synchronized Bundle getLaunchOptions(String moduleName) {
        return runningApplications.get(moduleName);
    }

    /**
     * A call from the JavaScript side: runs the @ReactMethod methodName of the module moduleName.
     */
    public Object callNativeMethod(String moduleName, String methodName, Object... arguments) {
        NativeModule module = getNativeModule(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module named " + moduleName + ".");
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterTypes().length == arguments.length) {
                try {
                    // The method runs at once on the caller's thread and returns its result,
                    // whereas React Native queues such calls to its native-modules thread and
                    // returns values only from blocking synchronous methods.
                    return method.invoke(module, arguments);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " with " + arguments.length
                + " arguments in native module " + moduleName + ".");
    }
}
