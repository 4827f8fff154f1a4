/*
 * Checks that RxBus delivers a posted object only to subscribers registered for that object's
 * class, and that delivery stops once a subscription is disposed.
 */
package com.elvaren.base.util;

import static org.junit.Assert.assertEquals;

import io.reactivex.disposables.Disposable;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RxBusTest {

  /**
   * Ping and Pong are distinct empty classes, so each subscriber can receive only its own type.
   */
  static final class Ping {
  }

  static final class Pong {
  }

  @Test
  public void aPostedEventReachesTheSubscribersOfItsClassOnlyUntilDisposed() {
    List<Object> pings = new ArrayList<>();
    List<Object> pongs = new ArrayList<>();
    Disposable pingSub = RxBus.getInstance().register(Ping.class, pings::add);
    Disposable pongSub = RxBus.getInstance().register(Pong.class, pongs::add);

    Ping ping = new Ping();
    RxBus.getInstance().post(ping);
    assertEquals(List.of(ping), pings);
    assertEquals(0, pongs.size());

    // After disposal the second Ping must not arrive, so the list keeps its single entry.
    pingSub.dispose();
    RxBus.getInstance().post(new Ping());
    assertEquals(1, pings.size());
    // RxBus.getInstance() is shared across tests, so the Pong subscription is disposed too,
    // leaving no listener behind.
    pongSub.dispose();
  }
}
