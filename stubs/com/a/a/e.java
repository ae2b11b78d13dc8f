/* Replacement for the colour picker library that com.a.a names, which no registry here serves; written from MainEditActivity's calls. */
package com.a.a;

/**
 * Told of each colour as it is tapped.
 */
public interface e {
    void a(int color);
}
