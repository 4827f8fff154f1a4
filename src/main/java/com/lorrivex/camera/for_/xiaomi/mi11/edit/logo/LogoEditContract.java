/*
 * Holds an empty listener interface that LogoAdapter passes to its rows.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.logo;

public class LogoEditContract {
    public interface LogoEditListener {
    }
}
