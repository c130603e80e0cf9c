/*
 * Lists the ways the player can obtain its audio.
 */
package com.E.L.I.lab.dev3939.andapps016;

/** How the player gets its audio. */
public enum PlayerType {
    STREAM
}
