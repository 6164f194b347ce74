/*
 * Passed to reportVideoAdState and reportVideoAdStateForLevel of the platform services.
 */
package com.ralverex.bigfish;

/**
 * The states of a rewarded video ad that the game reports.
 */
public enum VideoAdState {
    Requested,
    Shown,
    Completed,
    Failed
}
