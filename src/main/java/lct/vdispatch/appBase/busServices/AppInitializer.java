/*
 * Runs one-time app setup: the first call with a non-null context starts DataManager and then
 * creates the UserService instance, and any later call returns immediately.
 */
package lct.vdispatch.appBase.busServices;

import android.content.Context;

public class AppInitializer {
	private static boolean sInitialized;
	
	public static void init(Context context) {
		if (sInitialized) return;
		if (context == null) return;
		sInitialized = true;
		
		registerDependencies(context);
		initializeServices(context);
	}
	
	private static void registerDependencies(Context context) {
	}
	
	private static void initializeServices(Context context) {
		DataManager.init(context);
		
		UserService.getInstance(context);
	}
}
