// Stand-in for the Baidu Map SDK (com.baidu.mapapi.search.route.TransitRouteResult): the routes found by a transit search.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class TransitRouteResult extends SearchResult {
    private final List<TransitRouteLine> routeLines;

    TransitRouteResult(ERRORNO error, List<TransitRouteLine> routeLines) {
        this.error = error;
        this.routeLines = routeLines;
    }

    /** Null when nothing was found. */
    public List<TransitRouteLine> getRouteLines() {
        return routeLines == null ? null : new ArrayList<>(routeLines);
    }
}
