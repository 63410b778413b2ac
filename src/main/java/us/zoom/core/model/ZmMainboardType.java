package us.zoom.core.model;

/** The kind of host a module is created for. */
public enum ZmMainboardType {
    APP,
    SDK
}
