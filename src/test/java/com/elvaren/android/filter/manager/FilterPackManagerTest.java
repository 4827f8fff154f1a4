/*
 * Checks FilterPackManager against the seven filter pack JSON assets, which are read before each
 * test. The first test checks that initialize keeps the packs in argument order and leaves out any
 * pack whose text cannot be read. The second checks that favourites and disabled filters saved
 * through a FilterController come back after a fresh load with a new controller.
 */
package com.elvaren.android.filter.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.elvaren.base.util.DeviceUtils;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterFactory;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterPack;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterPackManagerTest {
  /**
   * Asset name stems, in the order initialize takes its seven texts; the pack names asserted below
   * follow this order.
   */
  private static final String[] PACKS = {"premium", "selfie", "basic", "yummy", "bluehawaii", "limitededition",
      "newyork"};
  private Application app;
  private String[] texts;

  @Before
  public void readAssets() {
    app = RuntimeEnvironment.getApplication();
    texts = new String[PACKS.length];
    for (int i = 0; i < PACKS.length; i++) {
      texts[i] = DeviceUtils.readAssetText(app, "filter_pack_" + PACKS[i] + ".json");
    }
  }

  /** As the camera, the editor and the filter experience load them. */
  private void load(String... t) {
    // Passes t[0] to t[6], so fewer than seven texts throws, and the order of t decides which pack
    // each text is.
    FilterPackManager.initialize(app, t[0], t[1], t[2], t[3], t[4], t[5], t[6]);
  }

  private static List<String> names(List<FilterPack> packs) {
    List<String> names = new ArrayList<>();
    for (FilterPack pack : packs) {
      names.add(pack.getName());
    }
    return names;
  }

  @Test
  public void theSevenAssetPacksLoadInOrderAndAnUnreadableOneIsLeftOut() {
    // A copy, so texts stays whole for the second load below.
    String[] broken = texts.clone();
    // This JSON is cut off before its closing brace, and the next text is null, so Selfie and
    // BlueHawaii are expected to be missing.
    broken[1] = "{\"id\": 101, \"name\": \"Selfie\"";
    broken[4] = null;
    load(broken);
    assertEquals(List.of("Premium", "Basic", "Yummy", "LimitedEdition", "NewYork"), names(FilterPackManager.getPacks()));

    // The second load replaces the earlier packs, so all seven are expected now.
    load(texts);
    assertTrue(FilterPackManager.isInitialized());
    assertEquals(List.of("Premium", "Selfie", "Basic", "Yummy", "BlueHawaii", "LimitedEdition", "NewYork"),
        names(FilterPackManager.getPacks()));
    FilterPack basic = FilterPackManager.getPacks().get(2);
    // Basic is pack 102; its first filter is 10201, in group 102.
    assertEquals(102, basic.getId());
    assertEquals(10201, basic.getFilters().get(0).getId());
    assertEquals(102, basic.getFilters().get(0).getGroup());
  }

  @Test
  public void favouritesInTheirOrderAndDisabledFiltersOutliveSaveAndAFreshLoad() {
    load(texts);
    FilterController controller = FilterFactory.INSTANCE.createController(app, null, -1);
    assertEquals(Boolean.TRUE, controller.toggleFavorite(10402));
    assertEquals(Boolean.TRUE, controller.toggleFavorite(10203));
    assertEquals(Boolean.TRUE, controller.toggleFavorite(10001));
    assertEquals(Boolean.FALSE, controller.toggleFavorite(10402));
    // TRUE adds a favourite, FALSE removes one, and null answers an id that no pack has. After
    // these calls the favourites are 10203, then 10001.
    assertEquals(null, controller.toggleFavorite(12345));
    for (Filter filter : controller.getFilters()) {
      if (filter.getId() == 10602 && !filter.getFavorite()) {
        controller.applyFilter(filter, false);
      }
    }
    controller.save();

    load(texts);
    FilterController fresh = FilterFactory.INSTANCE.createController(app, null, -1);
    List<Filter> filters = fresh.getFilters();
    assertEquals(2, fresh.getFavoriteCount());
    // the origin first, then the favourites in the order they were added
    assertEquals(Filter.ORIGIN_ID, filters.get(0).getId());
    assertEquals(10203, filters.get(1).getId());
    assertTrue(filters.get(1).getFavorite());
    assertEquals(10001, filters.get(2).getId());
    assertTrue(filters.get(2).getFavorite());
    assertFalse(filters.get(3).getFavorite());
    for (Filter filter : filters) {
      // Only 10602, the filter passed to applyFilter with false, comes back disabled.
      assertEquals("filter " + filter.getId(), filter.getId() != 10602, filter.isEnabled());
    }
  }
}
