package com.calvedex.hearing.applicationlivepro.types;

/**
 * A row of the recordings list: a Header or a ContentItem.
 */
public interface Items {
}
