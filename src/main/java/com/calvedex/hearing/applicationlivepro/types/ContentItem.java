/*
 * Holds one recording row's name, time text and date text; the list adapter shows the name and the
 * time. Each field stays null until it is set.
 */
package com.calvedex.hearing.applicationlivepro.types;

public class ContentItem implements Items {
    private String name;
    private String creationTime;
    private String creationDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }
}
