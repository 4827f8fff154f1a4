/*
 * Wraps a FilterPack, exposing its id and a title string key; the name "Film" gives
 * "filter_pack_film_title".
 */
package com.lorrivex.camera.for_.xiaomi.mi11.filter.ui

import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterPack

class FilterPackItem(val filterPack: FilterPack) {
    val titleKey: String
        get() = "filter_pack_" + filterPack.getName()!!.lowercase() + "_title"

    val id: Int
        get() = filterPack.getId()

}
