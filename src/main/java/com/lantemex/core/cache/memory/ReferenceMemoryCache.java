package com.lantemex.core.cache.memory;

import android.graphics.Bitmap;

import java.lang.ref.Reference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** Base memory cache that stores values through object references ({@link Reference}). */
public abstract class ReferenceMemoryCache implements com.nostra13.universalimageloader.cache.memory.MemoryCache {

    /**
     * Values are reached only through createReference; get returns null once a referent is
     * cleared, though its key stays.
     */
    private final Map<Object, Reference> references = Collections.synchronizedMap(new HashMap<Object, Reference>());

    /** Returns the object referenced under the specified key, or null */
    @Override
    public Bitmap get(String key) {
        Object result = null;
        Reference reference = references.get(key);
        if (reference != null) {
            result = reference.get();
        }
        return (Bitmap) result;
    }

    @Override
    final public Collection keys() {
        // A synchronizedMap's key set must be iterated under its lock. Callers get a copy
        // unaffected by later changes.
        synchronized (references) {
            return new HashSet(references.keySet());
        }
    }

    /** Stores reference on object with specified key */
    @Override
    public boolean put(String key, Bitmap value) {
        // Always reports success, yet a later get may still return null.
        references.put(key, createReference(value));
        return true;
    }

    @Override
    public Bitmap remove(String key) {
        Reference reference = references.remove(key);
        return reference == null ? null : (Bitmap) reference.get();
    }

    /** Creates {@link Reference not strong} reference of value */
    protected abstract Reference createReference(Object value);
}
