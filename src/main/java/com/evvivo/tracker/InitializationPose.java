package com.evvivo.tracker;

/**
 * This interface allows access to the pose used to initialize instant tracking.
 */
public interface InitializationPose extends Target {
}
