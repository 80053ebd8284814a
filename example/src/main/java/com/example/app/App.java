/*
 * A sample class whose one method returns a fixed greeting.
 */
package com.example.app;

public class App {
    public String greeting() {
        return "hello";
    }
}
