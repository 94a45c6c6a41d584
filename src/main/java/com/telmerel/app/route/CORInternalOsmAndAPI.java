package com.telmerel.app.route;

/**
 * Start, stop and status queries for the navigation service.
 */
public interface CORInternalOsmAndAPI {

	/**
	 * Service control.
	 */
	public abstract void startNavigationService(boolean useAppCache);

	public abstract void stopNavigationService();

	/**
	 * Service control.
	 */
	public abstract boolean isNavigationServiceStarted();

	public abstract boolean isNavigationServiceStartedForNavigation();
}
