/*
 * Reads the module type from SMARTPersistenceStorage, falling back to ModuleType.Unknown.
 */
package com.norletor.enw.kapp.board.service.util;

import android.content.Context;

import com.norletor.commonframework.ModuleType;
import com.norletor.commonframework.SMARTPersistenceStorage;

public final class Utils {
    public static ModuleType getModuleType(Context context) {
        ModuleType moduleType = ModuleType.Unknown;

        SMARTPersistenceStorage storage = SMARTPersistenceStorage.create(context);
        // create can yield null, and then Unknown is returned instead of failing.
        if (storage != null) {
            moduleType = storage.getModuleType();
        }

        return moduleType;
    }
}
