/*
 * Holds the text of one header row in the recordings list.
 */
package com.calvedex.hearing.applicationlivepro.types;

public class Header implements Items {
    private String header;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
