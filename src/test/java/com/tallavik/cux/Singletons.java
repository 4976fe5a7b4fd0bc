package com.tallavik.cux;

import com.tallavik.android.synapsesdk.AuthenticatorFactory;
import com.tallavik.android.synapsesdk.SynapseSDK;
import com.tallavik.cux.model.AccountCacher;
import com.tallavik.cux.model.ModelCache;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from one test to the next, while each test has a new
 * application: the process-wide singletons are dropped so each test builds them afresh.
 */
public final class Singletons {
    private Singletons() {
    }

    public static void reset() throws ReflectiveOperationException {
        clear(SynapseSDK.class, "instance");
        clear(Class.forName("com.tallavik.android.synapsesdk.Authentication"), "instance");
        clear(AuthenticatorFactory.class, "instance");
        clear(ModelCache.class, "sInstance");
        clear(AccountCacher.class, "sInstance");
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
