package com.example.app.internal;

/** Under an excluded package, let back in by the white list. */
public class Kept {
}
