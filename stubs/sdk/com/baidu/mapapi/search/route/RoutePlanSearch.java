// Stand-in for the Baidu Map SDK (com.baidu.mapapi.search.route.RoutePlanSearch). With no Baidu service and no timetables, a transit
// search answers from the two ends it is given: a straight leg between them, walked up to 1.5 km and ridden beyond. An end given by name is located only from coordinates written in the name (see PlaceNames); otherwise the
// answer is RESULT_NOT_FOUND. Ends closer than 10 m give ST_EN_TOO_NEAR. Answers arrive on the main thread.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceNames;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RoutePlanSearch {
    private static final double MAX_WALK_METRES = 1500;
    private static final double MIN_ROUTE_METRES = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    /** Releases the search: no answer arrives after it. */
    public void destroy() {
        listener = null;
    }

    /** Returns false when the request was not sent (an end missing). */
    public boolean transitSearch(TransitRoutePlanOption option) {
        if (option == null || option.from == null || option.to == null) {
            return false;
        }
        final TransitRouteResult result = plan(option.from, option.to);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetTransitRouteResult(result);
                }
            }
        });
        return true;
    }

    private static LatLng locate(PlanNode node) {
        return node.getLocation() != null ? node.getLocation() : PlaceNames.locate(node.getName());
    }

    private static TransitRouteResult plan(PlanNode fromNode, PlanNode toNode) {
        LatLng from = locate(fromNode);
        LatLng to = locate(toNode);
        if (from == null || to == null) {
            return new TransitRouteResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
        }
        double metres = PlaceNames.distance(from, to);
        if (metres < MIN_ROUTE_METRES) {
            return new TransitRouteResult(SearchResult.ERRORNO.ST_EN_TOO_NEAR, null);
        }

        RouteNode start = new RouteNode(from, fromNode.getName());
        RouteNode end = new RouteNode(to, toNode.getName());
        boolean walk = metres <= MAX_WALK_METRES;
        TransitRouteLine.TransitStep.TransitRouteStepType type = walk
                ? TransitRouteLine.TransitStep.TransitRouteStepType.WAKLING
                : TransitRouteLine.TransitStep.TransitRouteStepType.BUSLINE;
        TransitRouteLine.TransitStep step = new TransitRouteLine.TransitStep(type, Arrays.asList(from, to));

        List<TransitRouteLine> lines = new ArrayList<>(Collections.singletonList(
                new TransitRouteLine(start, end, Collections.singletonList(step))));
        return new TransitRouteResult(SearchResult.ERRORNO.NO_ERROR, lines);
    }
}
