/*
 * Stateless RxJava consumer that ignores each item; the private constructor leaves INSTANCE as its
 * only instance.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home;

public final class HomeUIFragmentConsumer implements io.reactivex.functions.Consumer<Object> {
  public static final HomeUIFragmentConsumer INSTANCE = new HomeUIFragmentConsumer();

  private HomeUIFragmentConsumer() {
  }

  @Override
  public final void accept(Object it) {
  }
}
