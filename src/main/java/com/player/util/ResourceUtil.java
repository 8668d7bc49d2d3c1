/*
 * Each lookup passes a resource type (raw, id or layout) with the name to one helper that resolves
 * it under the context's package name.
 */
package com.player.util;

import android.content.Context;

/**
 * Looks up resource ids by name in the application's package.
 */
public class ResourceUtil {

    public static int getRaw(Context context, String name) {
        return getIdentifier(context, name, "raw");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // Resources.getIdentifier returns 0 when no resource of that name and type exists, so a
        // caller must check for 0 before using the id.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
