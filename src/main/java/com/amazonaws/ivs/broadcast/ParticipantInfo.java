/*
 * Holds a stage participant's id, whether it is the local participant, and the capabilities its
 * token grants. The native core builds it through the private constructor.
 */
package com.amazonaws.ivs.broadcast;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A participant of a {@link Stage}, as the native core reports it.
 */
public class ParticipantInfo {
    /**
     * What a participant's token allows.
     */
    public enum Capabilities {
        PUBLISH,
        SUBSCRIBE
    }

    public final String participantId;
    public final boolean isLocal;
    public final Set<Capabilities> capabilities;

    private ParticipantInfo(String participantId, boolean isLocal, boolean canPublish, boolean canSubscribe) {
        this.participantId = participantId;
        this.isLocal = isLocal;
        // The two flags become a set. For example, canPublish true with canSubscribe false gives
        // {PUBLISH}, and both false give an empty set. Wrapping the set as unmodifiable stops
        // callers from changing it.
        EnumSet<Capabilities> set = EnumSet.noneOf(Capabilities.class);
        if (canPublish) {
            set.add(Capabilities.PUBLISH);
        }
        if (canSubscribe) {
            set.add(Capabilities.SUBSCRIBE);
        }
        this.capabilities = Collections.unmodifiableSet(set);
    }
}
