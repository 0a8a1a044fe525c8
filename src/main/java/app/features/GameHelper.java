/*
 * Static helpers for games sent over encrypted conversations, music-style preferences, maintenance
 * alarms, camera rotation math and coroutine start-up. The game helpers share one lazily built
 * ActivityHost in repository, which sits on the MessageStore singleton. They identify a
 * conversation by ConversationKeys.keyFor(context, address) and call SmsFacade.notifyListeners
 * after changing stored game state. Games are applied or offered only when the games setting is on
 * and the conversation status is encrypted. saveGame turns that setting on itself before encoding.
 * The music helpers read the "wisp_music" preferences, and loadStyles feeds randomSong.
 */
package app.features;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import app.session.IdGenerator;

import app.core.ConversationKeys;
import app.delegate.DelegatingAdapter;
import app.game.GameEvent;
import app.game.GameNode;
import app.game.GameType;
import app.math.BackupKeyStore;
import app.media.SongPlayer2;
import app.session.CallbackHandler;
import app.session.ChatEntry;
import app.session.MessageMatcher;
import app.session.Validity;
import app.session.Settings2;
import app.store.ActivityHost;
import app.synth.Genre;
import app.synth.Song2;
import app.util.MathUtil;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;

import nl.norlavo.wisp.sms.SmsSentReceiver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public abstract class GameHelper {
   /**
    * Declared volatile so that the double-checked locking in getRepository gives other threads a
    * fully constructed instance.
    */
   public static volatile ActivityHost repository;

   /**
    * Resolves the contact key through the status policy's address when one exists, and through the
    * store's canonical address otherwise. Returns false when there is no contact entry. Example:
    * local {0x01, 0x80} against remote {0x01, 0x7F} gives 128 > 127 at the second byte, so the
    * result is false. Without the 0xff masking, 0x80 would read as -128 and sort first.
    */
   public static boolean isLocalVersionOlder(Context context, String address) {
      try {
         Validity peer = SmsFacade.getStatus(context, address).policy;
         String key = peer != null ? peer.address : SmsFacade.getStore(context).canonicalAddress(address);
         ChatEntry entry = MessageStore.getInstance(context).getContact(key);
         byte[] localKey = BackupKeyStore.loadIdentity(context).publicKey;
         if (entry != null) {
            byte[] remoteKey = entry.key;
            // unsigned byte-wise comparison: true when the local key sorts before the stored one
            int length = Math.min(localKey.length, remoteKey.length);
            for (int i = 0; i < length; i++) {
               int localByte = localKey[i] & 0xff;
               int remoteByte = remoteKey[i] & 0xff;
               if (localByte != remoteByte) {
                  return localByte < remoteByte;
               }
            }
            // If one key is a prefix of the other, the shorter counts as older: {1, 2} against {1,
            // 2, 3} gives true. Identical keys give false.
            return localKey.length < remoteKey.length;
         }
      } catch (Exception e) {
         // any lookup failure counts as "not older"
      }
      return false;
   }

   /**
    * After delay milliseconds on the elapsed-realtime clock, sends the MAINTENANCE broadcast to
    * SmsSentReceiver, waking the device even in idle mode. Scheduling again with the same
    * requestCode matches the same PendingIntent, so the new alarm replaces the earlier one.
    */
   public static void scheduleMaintenance(int requestCode, long delay, Context context) {
      AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
      if (alarmManager == null) {
         return;
      }
      PendingIntent pendingIntent = PendingIntent.getBroadcast(
         context, requestCode, new Intent("nl.norlavo.wisp.MAINTENANCE", null, context, SmsSentReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
      );
      alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
   }

   /**
    * Reads the "styles" set of numeric codes. When that set is absent, it falls back to the single
    * int "style" with a default of 1. Codes that fromCode rejects are dropped, so the result can
    * be empty.
    */
   public static EnumSet loadStyles(Context context) {
      SharedPreferences preferences = musicPrefs(context);
      EnumSet styles = EnumSet.noneOf(Genre.class);
      Set<String> stored = preferences.getStringSet("styles", null);
      if (stored == null) {
         Genre genre = Genre.fromCode(preferences.getInt("style", 1));
         if (genre != null) {
            styles.add(genre);
            return styles;
         }
      } else {
         for (String value : stored) {
            try {
               Genre genre = Genre.fromCode(Integer.parseInt(value));
               if (genre != null) {
                  styles.add(genre);
               }
            } catch (NumberFormatException e) {
               // entries that aren't numbers are skipped
            }
         }
      }

      return styles;
   }

   /**
    * Example: for opposite facing with source 90 and dest 270, (90 - 270 + 360) % 360 = 180. For
    * the same facing, (90 + 270) % 360 = 0. Adding 360 keeps the difference non-negative when both
    * inputs are in 0..359.
    */
   public static int getRelativeImageRotation(int destRotationDegrees, int sourceRotationDegrees, boolean isOppositeFacing) {
      int result;
      if (isOppositeFacing) {
         result = (sourceRotationDegrees - destRotationDegrees + 360) % 360;
      } else {
         result = (sourceRotationDegrees + destRotationDegrees) % 360;
      }

      // Level 2 is Log.VERBOSE, so this logs only when verbose logging is enabled for the tag.
      if (Log.isLoggable("CameraOrientationUtil", 2)) {
         Log.d(
            "CameraOrientationUtil",
            "getRelativeImageRotation: destRotationDegrees="
               + destRotationDegrees
               + ", sourceRotationDegrees="
               + sourceRotationDegrees
               + ", isOppositeFacing="
               + isOppositeFacing
               + ", result="
               + result
         );
      }

      return result;
   }

   // swaps the bits selected by mask with the bits shift positions above them
   public static int swapBits(int value, int mask, int shift) {
      // Example: value 0b0110, mask 0b0011, shift 2. Then (0b0001 ^ 0b0110) & 0b0011 = 0b0011, and
      // 0b0110 ^ 0b1111 = 0b1001, which swaps the pairs 10 and 01. The mask and mask << shift must
      // not overlap.
      int delta = mask & (value >>> shift ^ value);
      return value ^ (delta ^ delta << shift);
   }

   /**
    * Texts that don't parse as a GameEvent, or that arrive in unencrypted conversations, are
    * ignored. Failures log only the exception's class name, not its message.
    */
   public static void applyGameText(Context context, String address, String text, boolean incoming) {
      try {
         if (GameEvent.parse(text) != null && SmsFacade.getStatus(context, address).isEncrypted()) {
            getRepository(context).applyText(
               ConversationKeys.keyFor(context, address), text, incoming, isGamesEnabled(context), new FlagSupplier(context, address, 0)
            );
            SmsFacade.notifyListeners();
         }
      } catch (Exception e) {
         Log.w("WispGames", "a game text couldn't be applied: ".concat(e.getClass().getSimpleName()));
      }
   }

   /**
    * Returns false if encoding throws, and otherwise whatever deliverMessage returns. The games
    * setting stays on even when encoding fails.
    */
   public static boolean saveGame(Context context, String address, GameType type, MessageMatcher matcher) {
      if (!isGamesEnabled(context)) {
         context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit().putBoolean("games", true).apply();
         SmsFacade.notifyListeners();
      }

      String text;
      try {
         text = getRepository(context).encode(type, ConversationKeys.keyFor(context, address));
      } catch (Exception e) {
         Log.w("WispGames", "saving a game failed: ".concat(e.getClass().getSimpleName()));
         return false;
      }

      return SmsFacade.deliverMessage(context, address, text, matcher);
   }

   /**
    * Uses the same setting and encryption conditions that applyGameText checks before applying a
    * text.
    */
   public static boolean isGameAvailable(Context context, String address) {
      return isGamesEnabled(context) && SmsFacade.getStatus(context, address).isEncrypted();
   }

   public static SharedPreferences musicPrefs(Context context) {
      return context.getApplicationContext().getSharedPreferences("wisp_music", Context.MODE_PRIVATE);
   }

   /**
    * Each IdGenerator is a new instance. The first argument is the shared MessageStore, while a
    * separate MessageStore(appContext, 28) is also created.
    */
   public static Settings2 createProcessor(Context context) {
      Context appContext = context.getApplicationContext();
      return new Settings2(
         MessageStore.getInstance(appContext),
         new IdGenerator(appContext, false),
         new IdGenerator(appContext, false),
         new MessageStore(appContext, 28),
         new IdGenerator(appContext, false),
         new IdGenerator(appContext, false),
         new IdGenerator(appContext, false),
         new MediaEngine(0),
         new CallbackHandler(2),
         new IdGenerator(appContext, false)
      );
   }

   public static void deleteGame(Context context, GameType type, String address) {
      MessageStore store = MessageStore.getInstance(context);
      String key = ConversationKeys.keyFor(context, address);
      int kind = type.kind;
      // Holding the store's monitor serialises this delete with any other code that locks the same
      // store. Rows match on both the conversation key and the type's kind.
      synchronized (store) {
         store.helper.getWritableDatabase()
            .delete("games", "address = ? AND kind = ?", new String[]{key, String.valueOf(kind)});
      }
      SmsFacade.notifyListeners();
   }

   /**
    * Returns at most one game per GameType, in enum order. Any exception yields an empty list,
    * which discards games already found.
    */
   public static ArrayList loadGames(Context context, String address) {
      try {
         ActivityHost host = getRepository(context);
         String key = ConversationKeys.keyFor(context, address);
         ArrayList games = new ArrayList<>();
         GameType[] types = GameType.values();
         for (GameType type : types) {
            GameNode game = host.findGame(type, key);
            if (game != null) {
               games.add(game);
            }
         }
         return games;
      } catch (Exception e) {
         Log.w("WispGames", "unreadable games: ".concat(e.getClass().getSimpleName()));
         return new ArrayList<>();
      }
   }

   /**
    * The context matters only on the first successful call. Later calls return the cached host
    * whatever context they pass.
    */
   public static ActivityHost getRepository(Context context) {
      if (repository == null) {
         synchronized (GameHelper.class) {
            if (repository == null) {
               MessageStore store = MessageStore.getInstance(context);
               repository = new ActivityHost(new DelegatingAdapter(28, store), new SecureRandom());
            }
         }
      }

      return repository;
   }

   public static Song2 randomSong(Context context, SecureRandom random) {
      Set styles = loadStyles(context);
      // When no usable style is stored, every Genre is a candidate, so nextInt always gets a
      // positive bound.
      ArrayList choices = new ArrayList<>(styles.isEmpty() ? EnumSet.allOf(Genre.class) : EnumSet.copyOf(styles));
      Genre genre = (Genre) choices.get(random.nextInt(choices.size()));
      return new Song2(genre.code, 1, random.nextLong());
   }

   /**
    * Reads the "games" flag from "wisp_settings", which defaults to false.
    */
   public static boolean isGamesEnabled(Context context) {
      return MathUtil.readBoolean(context, "wisp_settings", 0, "games", false);
   }

   /**
    * Starts the coroutine by creating it from block with receiver and completion, intercepting it
    * and resuming it with Unit. If creation or the first resume throws, the failure is passed to
    * completion and then rethrown.
    */
   public static void startCancellable(Function2 block, Continuation receiver, Continuation completion) {
      try {
         Continuation continuation = intercepted(((BaseContinuationImpl) block).create(receiver, completion));
         continuation.resumeWith(Unit.INSTANCE);
      } catch (Throwable e) {
         completion.resumeWith(ResultKt.createFailure(e));
         throw e;
      }
   }

   public static Continuation intercepted(Continuation continuation) {
      ContinuationImpl impl;
      if (continuation instanceof ContinuationImpl) {
         impl = (ContinuationImpl) continuation;
      } else {
         impl = null;
      }

      if (impl != null) {
         // The stdlib's ContinuationImpl wraps itself with the context's interceptor on the first
         // call and caches the result, so later calls skip the lookup.
         return impl.intercepted();
      }

      // Continuations that aren't ContinuationImpl are returned unchanged.
      return continuation;
   }

   public static List singletonOf(Object element) {
      // The returned list is immutable and holds exactly this one element, which may be null.
      return Collections.singletonList(element);
   }

   public static void startSingingIfEnabled(Context context) {
      // Does nothing unless the "sing" music preference is true, and it defaults to false.
      if (!musicPrefs(context).getBoolean("sing", false)) {
         return;
      }
      SongPlayer2 player = SongPlayer2.INSTANCE;
      player.setSinging(false);
      player.setSinging(true);
   }

   /**
    * Maps the Surface rotation constants 0 to 3 to 0, 90, 180 and 270 degrees. Any other value
    * throws IllegalArgumentException.
    */
   public static int surfaceRotationToDegrees(int rotation) {
      if (rotation != 0) {
         if (rotation != 1) {
            if (rotation != 2) {
               if (rotation == 3) {
                  return 270;
               }

               throw new IllegalArgumentException(MathUtil.join("Unsupported surface rotation: ", rotation));
            } else {
               return 180;
            }
         } else {
            return 90;
         }
      } else {
         return 0;
      }
   }

   public static void addIfNotBlank(String value, ArrayList list) {
      // Skips null, blank and whitespace-only values, and exact duplicates. The duplicate check is
      // case-sensitive, and the value is added untrimmed.
      if (value != null && !value.trim().isEmpty() && !list.contains(value)) {
         list.add(value);
      }
   }
}
