/*
 * Run states; AudioDevice's private state field starts at FINISHED.
 */
package com.renveZa.audioDevice;

public enum AudioDevice$State {
    FINISHED,
    RUNNING
}
