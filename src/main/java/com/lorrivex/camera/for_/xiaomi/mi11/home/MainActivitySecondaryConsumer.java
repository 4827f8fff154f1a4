/*
 * Second RxJava consumer that holds the MainActivity passed at construction; accept copies that
 * reference to a local and does nothing else.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home;

public final class MainActivitySecondaryConsumer implements io.reactivex.functions.Consumer<Object> {
  private final MainActivity activity;
  
  public MainActivitySecondaryConsumer(MainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void accept(Object any) {
    final MainActivity activity = this.activity;
  }
}
