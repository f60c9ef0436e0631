// Stand-in for the Paper server's API (see README): something that happened, handed to listeners.
package org.bukkit.event;

public abstract class Event {
    public boolean isCancelled() {
        return false;
    }
}
