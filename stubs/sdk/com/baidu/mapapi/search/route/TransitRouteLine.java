// Stand-in for the Baidu Map SDK (com.baidu.mapapi.search.route.TransitRouteLine): a public-transport route made of walking and riding steps.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.List;

public class TransitRouteLine extends RouteLine<TransitRouteLine.TransitStep> {

    TransitRouteLine(RouteNode starting, RouteNode terminal, List<TransitStep> steps) {
        super(starting, terminal, steps);
    }

    public static class TransitStep extends RouteStep {
        public enum TransitRouteStepType {
            BUSLINE,
            SUBWAY,
            WAKLING
        }

        /**
         * Only the type and way points are kept; Baidu's TransitStep also gives instructions,
         * vehicle info, entrance and exit.
         */
        private final TransitRouteStepType stepType;

        TransitStep(TransitRouteStepType stepType, List<LatLng> wayPoints) {
            super(wayPoints);
            this.stepType = stepType;
        }

        public TransitRouteStepType getStepType() {
            return stepType;
        }
    }
}
