package app.features;

import android.content.Context;

import app.core.ConversationKeys;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * Kind 0 gives the conversation key for an address. Kind 1 gives the "combined:" key. Any other
 * kind gives the messages of every listed thread.
 */
public final class ResultSupplier implements Supplier {
        public final int kind;
        public final Serializable value;
        public final android.content.Context context;

        public ResultSupplier(Context c, ArrayList l) {
            this.kind = 2;
            this.value = l;
            this.context = c;
            }

        public ResultSupplier(int kind, Context context, String value) {
            this.kind = kind;
            this.context = context;
            this.value = value;
            }

        @Override public final Object get() {
            int k = kind;

            Context c = context;
            Serializable v = value;

            switch (k) {
                case 0:
                    return ConversationKeys.keyFor(c, (String) v);
                case 1:
                    return ChatUtils.combinedAddress(c, (String) v);
                default:
                    // Here value must be an ArrayList of Long thread ids. Kinds 0 and 1 cast it to
                    // String, so a mismatched kind throws ClassCastException.
                    ArrayList in = (ArrayList) v;

                    ArrayList result = new ArrayList<>();
                    int n = in.size();

                    // Messages are appended thread by thread, in list order. An empty list yields
                    // an empty result.
                    for (int i = 0; i < n; i++) {
                      long tid = ((Long) in.get(i)).longValue();
                      ArrayList msgs = SmsRepository.loadThreadMessages(1000, tid, c).messages;
                      result.addAll(msgs);
                    }
                return result;
                }
            }
}
