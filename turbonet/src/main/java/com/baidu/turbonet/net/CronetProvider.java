package com.baidu.turbonet.net;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Supplies engine builders. TurbonetEngine.Builder picks one of the providers that
 * getAllProviders finds.
 */
public abstract class CronetProvider {
    private static final String TAG = CronetProvider.class.getSimpleName();

    /** The implementation packaged with the library, looked up by name as it may be left out. */
    private static final String NATIVE_PROVIDER_CLASS =
            "com.baidu.turbonet.net.impl.NativeCronetProvider";

    protected final Context mContext;

    protected CronetProvider(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        mContext = context;
    }

    public abstract TurbonetEngine.Builder createBuilder();

    public abstract String getName();

    public abstract String getVersion();

    public abstract boolean isEnabled();

    @Override
    public String toString() {
        return "[class=" + getClass().getName() + ", name=" + getName()
                + ", version=" + getVersion() + ", enabled=" + isEnabled() + "]";
    }

    /** Every provider found on the class path, enabled or not. */
    public static List<CronetProvider> getAllProviders(Context context) {
        List<CronetProvider> providers = new ArrayList<>();
        try {
            providers.add((CronetProvider) Class.forName(NATIVE_PROVIDER_CLASS)
                    .getConstructor(Context.class).newInstance(context));
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Provider class not found: " + NATIVE_PROVIDER_CLASS);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            throw new IllegalStateException("Unable to load provider " + NATIVE_PROVIDER_CLASS, e);
        }
        return Collections.unmodifiableList(providers);
    }
}
