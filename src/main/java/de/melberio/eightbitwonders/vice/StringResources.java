package de.melberio.eightbitwonders.vice;

import android.content.Context;

/**
 * Looks up strings by resource name through one static context.
 */
abstract class StringResources {

    private static Context appContext;

    /**
     * Get a string resource by its name
     *
     * @param name
     *            The name of the string resource.
     * @return
     *         The string resource
     */
    public static String getStringByName(final String name) {
        // setContext must run before this is used. An unknown name gives identifier 0, which
        // getString does not resolve.
        return appContext.getString(appContext.getResources().getIdentifier(name,
                                                                            "string",
                                                                            appContext.getPackageName()));
    }

    static void setContext(final Context context) {
        StringResources.appContext = context;
    }

}
