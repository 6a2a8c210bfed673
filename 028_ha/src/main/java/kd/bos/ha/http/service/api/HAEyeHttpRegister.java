/*
 * Registers four handlers on the eye HTTP server under /monitor/goldeye: service status, stop,
 * reuse and pause. Each handler object is created once and bound to two paths, with and without a
 * trailing slash, so both spellings reach the same instance.
 */
package kd.bos.ha.http.service.api;

import kd.bos.eye.httpserver.EyeInstaller;

public class HAEyeHttpRegister {

    public static void register() {
        ServiceStatusApiHandler serviceStatusHandler = new ServiceStatusApiHandler();
        // Both path forms share this one instance; the same pairing is repeated for each handler
        // below.
        EyeInstaller.registyHandler("/monitor/goldeye/serviceStatus/",serviceStatusHandler);
        EyeInstaller.registyHandler("/monitor/goldeye/serviceStatus",serviceStatusHandler);

        StopServiceApiHandler stopServiceHandler = new StopServiceApiHandler();
        EyeInstaller.registyHandler("/monitor/goldeye/serviceStop/",stopServiceHandler);
        EyeInstaller.registyHandler("/monitor/goldeye/serviceStop",stopServiceHandler);

        ReuseServiceApiHandler reuseServiceApiHandler = new ReuseServiceApiHandler();
        EyeInstaller.registyHandler("/monitor/goldeye/serviceReuse/",reuseServiceApiHandler);
        EyeInstaller.registyHandler("/monitor/goldeye/serviceReuse",reuseServiceApiHandler);

        // 暂停请求服务
        PauseServiceHandler pauseServiceHandler = new PauseServiceHandler();
        EyeInstaller.registyHandler("/monitor/goldeye/pauseService/",pauseServiceHandler);
        EyeInstaller.registyHandler("/monitor/goldeye/pauseService",pauseServiceHandler);
    }
}
