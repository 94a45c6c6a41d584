package com.telmerel.app.route;

/**
 * A calculated route. No route engine is part of the app yet, so it only carries the type of the
 * next-direction answer that CORRoutingHelper gives.
 */
public class CORRouteCalculationResult {

	/** The next turn of a route, filled by CORRoutingHelper.getNextRouteDirectionInfo. */
	public static class NextDirectionInfo {
	}
}
