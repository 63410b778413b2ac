package us.zoom.module.api.sign;

import us.zoom.core.interfaces.IModule;
import us.zoom.core.model.ZmMainboardType;
import us.zoom.proguard.MessageEvent;

/** The sign-in service: creates its module and receives bus messages. */
public interface IZmSignService {
    <T> void onMessageReceived(MessageEvent<T> event);

    String getModuleName();

    IModule createModule(ZmMainboardType mainboardType);
}
