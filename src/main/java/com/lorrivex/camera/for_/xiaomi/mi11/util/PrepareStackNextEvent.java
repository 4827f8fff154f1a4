package com.lorrivex.camera.for_.xiaomi.mi11.util;

import java.util.Stack;

/**
 * Posted on the event bus to run the next of a screen's pending start-up steps; the subscriber
 * pops one step off the stack and runs it.
 */
public class PrepareStackNextEvent {

    private final Stack<Runnable> stack;

    public PrepareStackNextEvent(Stack<Runnable> stack) {
        this.stack = stack;
    }

    public Stack<Runnable> getStack() {
        return stack;
    }
}
