/*
 * Serves one of two roles, chosen by constructor. With a messenger and name, run records
 * delayMillis as a timestamp for that name and prunes the store before it. With a future and
 * scheduler, onTimeout links the future to a completer and arms a delayed TimeoutCallback. target
 * and key are untyped and cast per role, so calling the other role's method throws
 * ClassCastException.
 */
package app.session;

import app.concurrent.Completer;
import app.concurrent.CompleterResolver;
import app.deferred.DeferredFuture;
import app.delegate.TaskRunnable;
import app.logging.Logger2;
import app.features.MessageStore;
import app.futures.Futures;
import app.futures.TimeoutCallback;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class TimeoutTask implements Task, CompleterResolver {
   public final Object target;
   public final long delayMillis;
   public final Object key;

   public TimeoutTask(SecureMessenger messenger, long delayMillis, String key) {
      this.target = messenger;
      this.delayMillis = delayMillis;
      this.key = key;
   }

   @Override
   public Object onTimeout(Completer completer) {
      DeferredFuture future = (DeferredFuture)this.target;
      ScheduledExecutorService service = (ScheduledExecutorService)this.key;
      Futures.propagate(true, future, completer, Logger2.executor());
      // The future is checked only after it is linked; one that is already done gets no timer.
      if (!future.isDone()) {
         long delay = this.delayMillis;
         ScheduledFuture scheduled = service.schedule(new TimeoutCallback(completer, future, delay), delay, TimeUnit.MILLISECONDS);
         // Wraps the scheduled callback and is registered below as a listener on the future.
         Runnable cancel = new TaskRunnable(14, scheduled);
         Executor executor = Logger2.executor();
         future.addListener(cancel, executor);
      }

      return "TimeoutFuture[" + future + "]";
   }

   @Override
   public Object run() {
      SecureMessenger messenger = (SecureMessenger)this.target;
      String name = (String)this.key;
      MessageStore store = messenger.store;
      long delay = this.delayMillis;
      // delayMillis serves here as the timestamp itself, both saved and used as the pruning
      // cutoff.
      store.saveTimestamp(delay, name);
      store.pruneBefore(delay);
      return null;
   }

   public TimeoutTask(DeferredFuture future, ScheduledExecutorService service, long delayMillis) {
      this.target = future;
      this.key = service;
      this.delayMillis = delayMillis;
   }
}
