/* Replacement for the colour picker library that com.a.a names, which no registry here serves; written from MainEditActivity's calls. */
package com.a.a;

public class c_2 {
    /**
     * The look of the swatches.
     */
    public enum a {
        FLOWER
    }
}
