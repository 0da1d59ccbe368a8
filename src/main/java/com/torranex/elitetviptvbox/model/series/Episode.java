/*
 * Immutable episode values; it is Serializable so it can go into an Intent extra, and all its
 * fields are Strings, which serialize without extra work. Its serialized form is checked against a
 * version number that Java works out from the class shape.
 */
package com.torranex.elitetviptvbox.model.series;

import java.io.Serializable;

/** One episode of a series; it travels to the player in an Intent. */
public class Episode implements Serializable {
    private final String id, title, containerExtension;

    public Episode(String id, String title, String containerExtension) {
        this.id = id;
        this.title = title;
        this.containerExtension = containerExtension;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContainerExtension() {
        return containerExtension;
    }
}
