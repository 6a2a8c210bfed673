/*
 * Starts the archive scheduling subsystem as a lifecycle service, but only when the archive
 * service config is enabled and only on the first successful start call. It subscribes a handler
 * for account archive enable changes and starts the event bus. It then starts the account archive
 * config service with a callback, and that callback starts the cron, schedule and archive services
 * only on nodes that deploy the configured running app. stop shuts these services down again, but
 * only after a start that passed both checks.
 */
package kd.bos.archive.schedule;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.archive.config.AccountArchiveConfigService;
import kd.bos.archive.config.AccountArchiveEnableChangedEvent;
import kd.bos.archive.config.AccountArchiveEnableChangedEventHandler;
import kd.bos.archive.schedule.cron.CronService;
import kd.bos.archive.schedule.task.ScheduleService;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.util.Apps;
import kd.bos.framework.lifecycle.Service;
import kd.bos.xdb.eventbus.EventBus;

public class ScheduleServiceStarter implements Service {

  private static final String SIMPLE_NAME = ScheduleServiceStarter.class.getSimpleName();

  private AtomicBoolean started = new AtomicBoolean();

  @Override
  public String getName() {
    return SIMPLE_NAME;
  }

  @Override
  public boolean isStarted() {
    return started.get();
  }

  @Override
  public void start() {
    // When archiving is disabled, started stays false, so a later stop does nothing.
    if (!ArchiveServiceConfig.isEnable()) {
      return;
    }
    // The compareAndSet makes repeated or concurrent start calls subscribe the handler only once.
    if (!started.compareAndSet(false, true)) {
      return;
    }
    EventBus.subscribe(AccountArchiveEnableChangedEvent.class,
        new AccountArchiveEnableChangedEventHandler());
    EventBus.startService();
    AccountArchiveConfigService.get().start(() -> {
      if (Apps.isCurrentNodeDeployApp(ArchiveServiceConfig.getRunningAppId())) {
        CronService.get().startService();
        ScheduleService.get().start();
        ArchiveService.get().start();
      }
    });
  }

  @Override
  public void stop() {
    // CronService.stopService has its own running guard, so it is a no-op on nodes where the
    // callback never started it.
    if (started.compareAndSet(true, false)) {
      AccountArchiveConfigService.get().stop();
      CronService.get().stopService();
      ScheduleService.get().stop();
      ArchiveService.get().stop();
    }
  }
}
