/*
 * Makes ServiceWorkerController.getInstance return one static stub controller under Robolectric,
 * so code that registers a service worker client gets a controller back.
 */
package de.jalvelia.JalveLiaSync;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host part that Robolectric lacks: a service worker controller that accepts Capacitor's client. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // Callers asking for worker settings get null, not a settings object.
            return null;
        }

        // The client is accepted and discarded; nothing stores or calls it.
        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    public static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
