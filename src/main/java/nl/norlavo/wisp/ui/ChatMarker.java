package nl.norlavo.wisp.ui;

/** Marker interface. */
public interface ChatMarker {}
