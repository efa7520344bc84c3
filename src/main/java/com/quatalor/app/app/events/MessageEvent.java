/*
 * Wraps a single Message_Web, set in the constructor and read back through getMessage, with no
 * action kind.
 */
package com.quatalor.app.app.events;

import com.quatalor.app.service.webservice_domain.Message_Web;

public class MessageEvent {
    private Message_Web message;

    public MessageEvent(Message_Web message) {
        this.message = message;
    }

    public Message_Web getMessage() {
        return message;
    }
}
