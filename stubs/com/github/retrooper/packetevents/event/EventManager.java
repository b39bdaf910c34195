// Stand-in for PacketEvents (com.github.retrooper.packetevents.event.EventManager): only the members this project calls.
package com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Registered packet listeners, called by priority (in registration order within one priority). */
public final class EventManager {
    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    public synchronized PacketListenerCommon registerListener(PacketListener listener, PacketListenerPriority priority) {
        PacketListenerCommon registered = new PacketListenerCommon(listener, priority);
        int index = 0;
        while (index < listeners.size() && listeners.get(index).getPriority().compareTo(priority) <= 0) {
            index++;
        }
        listeners.add(index, registered);
        return registered;
    }

    public void unregisterListener(PacketListenerCommon listener) {
        listeners.remove(listener);
    }

    public void unregisterAllListeners() {
        listeners.clear();
    }

    /** Hands the event to every listener; one that throws is logged and the rest still run. */
    public void callEvent(ProtocolPacketEvent event) {
        for (PacketListenerCommon listener : listeners) {
            try {
                listener.call(event);
            } catch (Throwable t) {
                Logger.getLogger("packetevents").log(Level.WARNING,
                        "A packet listener failed on " + event.getPacketType() + ": " + t, t);
            }
        }
    }
}
