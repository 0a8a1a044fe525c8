package app.features;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
	public final int kind;
        public NamedThreadFactory(int kind) {
            this.kind = kind;
            }

        /**
         * Kind 0 and unknown kinds make daemon threads, which never keep the process alive. Kinds
         * 1 and 2 make non-daemon threads. The names label the threads in dumps.
         */
        @Override public final Thread newThread(Runnable r) {
            switch (kind) {
                default:
                  Thread t = new Thread(r, "widget");
                  t.setDaemon(true);
                  return t;
                case 0:
                  Thread t0 = new Thread(r, "wisp-drafts");
                  t0.setDaemon(true);
                  return t0;
                case 1:
                  return new Thread(r, "lists");
                case 2:
                  return new Thread(r, "list-sends");
              }
            }
}
