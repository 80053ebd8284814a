package com.example.bundle;

/** The one class of the portal bundle jar. */
public class Transport {
}
