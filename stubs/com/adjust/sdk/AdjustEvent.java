/* Stand-in for the Adjust SDK's AdjustEvent (ad attribution, not rebuilt). */
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
