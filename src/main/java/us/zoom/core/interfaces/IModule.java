package us.zoom.core.interfaces;

/** A module created by a service. */
public interface IModule {
    String getModuleName();
}
