package com.amazonaws.ivs.player;

import java.util.EnumMap;
import java.util.Map;

/** The experiment groups this player was assigned to. */
class Experiments {
    enum Experiment {
        RESOLUTION_FILTER_ASPECT_RATIO_MODE,
        HEVC,
        SUPER_RES,
    }

    private final Map<Experiment, String> groups = new EnumMap<>(Experiment.class);

    Experiments(Map<Experiment, String> groups) {
        this.groups.putAll(groups);
    }

    /** Returns null for an experiment the player is not part of. */
    String getAssignedGroup(Experiment experiment) {
        return groups.get(experiment);
    }
}
