/*
 * Holds only an empty nested Placeholder class and has no behavior.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit;

public class EditHelper {

    public static class Placeholder {}
}
