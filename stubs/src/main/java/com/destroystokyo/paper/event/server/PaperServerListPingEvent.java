// Stand-in for the Paper server API, not the real one: only what JalbeDex calls (see README).
package com.destroystokyo.paper.event.server;

import java.net.InetAddress;

/** A server-list ping; when cancelled the server sends no answer. */
public final class PaperServerListPingEvent {

    private final InetAddress address;
    private boolean cancelled;

    public PaperServerListPingEvent(InetAddress address) {
        this.address = address;
    }

    public InetAddress getAddress() { return address; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
