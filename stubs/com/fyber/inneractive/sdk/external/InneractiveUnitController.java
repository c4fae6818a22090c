// Plain stand-in for the DT Exchange (Fyber Marketplace) SDK (not the real SDK), for building and running this project.
package com.fyber.inneractive.sdk.external;

import java.util.ArrayList;
import java.util.List;

/** Base of the unit controllers, added to a spot and selected when the spot loads. */
public abstract class InneractiveUnitController {
    public static class AdDisplayError extends Exception {
        public AdDisplayError(String message) {
            super(message);
        }
    }

    final List<InneractiveContentController> contentControllers = new ArrayList<>();
    InneractiveAdSpot spot;

    public void addContentController(InneractiveContentController controller) {
        contentControllers.add(controller);
    }

    void destroy() {
        contentControllers.clear();
        spot = null;
    }
}
