/*
 * Lists remote actions: arrow moves, select, home, back, microphone, volume and media keys.
 */
package com.tallavik.pearlyn.beam.utils;

public enum Action {
    up,
    down,
    right,
    left,
    select,
    home,
    back,
    microphone,
    volume,
    mediaplay,
    mediapause,
    mediarewind,
    mediaprevious,
    mediafastforward,
    medianext
}
