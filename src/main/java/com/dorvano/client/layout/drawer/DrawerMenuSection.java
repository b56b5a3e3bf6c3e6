/*
 * Describes one group of drawer menu entries: a header with an image and a background colour, and
 * the items shown under it. DrawerMenuAdapter turns each section with at least one item into a
 * header row followed by one row per item. It runs an item's actionBlock when that row is tapped
 * and registers its voiceCommand with WearML when WearML is ready.
 */
package com.dorvano.client.layout.drawer;

import android.graphics.drawable.Drawable;

import com.jackfelle.jfkit.data.Blocks;

import java.util.ArrayList;
import java.util.List;

public class DrawerMenuSection {

    /** Public Classes */
    public static class Header {

        /**
         * Properties & Variables - Instance
         */
        public final Integer backgroundColor;
        public final Drawable image;

        /**
         * Constructors & Factory Initializers
         */
        public Header(Drawable image, Integer backgroundColor) {
            this.backgroundColor = backgroundColor;
            this.image = image;
        }
    }

    public static class Item {

        /**
         * Properties & Variables - Instance
         */
        public final Blocks.Block actionBlock;
        public final String title;
        public final String voiceCommand;

        /**
         * Constructors & Factory Initializers
         */
        public Item(String title, String voiceCommand, Blocks.Block actionBlock) {
            this.actionBlock = actionBlock;
            this.title = title;
            this.voiceCommand = voiceCommand;
        }
    }

    /**
     * Properties & Variables - Instance
     */
    public final Header header;

    public final List<Item> items;

    /**
     * Constructors & Factory Initializers
     */
    public DrawerMenuSection(Header header, List<Item> items) {
        this.header = header;
        // The copy means later changes to the caller's list do not change the section; a null list
        // throws NullPointerException here.
        this.items = new ArrayList<>(items);
    }
}
