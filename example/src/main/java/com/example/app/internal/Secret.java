package com.example.app.internal;

/** Excluded through exclude.txt. */
public class Secret {
}
