/*
 * Caches one Persistence per storage and component id for the process. The first request reads it
 * from nimble/<componentId>.dat under the files or cache folder. Later requests return the same
 * object, so every caller shares its unsaved values.
 */
package com.ea.nimble;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One Persistence per component and storage, read from its file on first use.
 */
public class PersistenceService {
    private static final Map<String, Persistence> s_persistences = new HashMap<>();

    public static synchronized Persistence getPersistenceForNimbleComponent(String componentId, Persistence.Storage storage) {
        String name = storage + "/" + componentId;
        Persistence persistence = s_persistences.get(name);
        if (persistence == null) {
            // Needs an activity to have been created first, because getComponent() returns null
            // before then.
            Context context = ApplicationEnvironment.getComponent().getApplicationContext();
            File folder = storage == Persistence.Storage.CACHE ? context.getCacheDir() : context.getFilesDir();
            persistence = new Persistence(new File(new File(folder, "nimble"), componentId + ".dat"));
            s_persistences.put(name, persistence);
        }
        return persistence;
    }
}
