/*
 * Holds an entry point whose main method does no work and returns.
 */
package com.jalrotia.commonspring;

public class Application {
    public static void main(String[] args) {
    }
}
