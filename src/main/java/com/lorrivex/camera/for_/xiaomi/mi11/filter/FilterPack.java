package com.lorrivex.camera.for_.xiaomi.mi11.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named group of filters: one of the asset packs, or the favourites pack the controller puts in
 * front of them. The pack id is the group of its filters.
 */
public class FilterPack {

    private final int id;
    private final String name;
    private final List<Filter> filters;

    public FilterPack(int id, String name, List<Filter> filters) {
        this.id = id;
        this.name = name;
        this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
    }

    public int getId() {
        return id;
    }

    /** The pack's name; its lower-case form names the pack's title string. */
    public String getName() {
        return name;
    }

    public List<Filter> getFilters() {
        return filters;
    }
}
