// Stand-in for the Baidu Map SDK (com.baidu.mapapi.search.route.BikingRouteResult). The stand-in only searches transit routes,
// so this is just the parameter type of its OnGetRoutePlanResultListener callback.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class BikingRouteResult extends SearchResult {
}
