/*
 * Contract for a suspend-style fetch with the given headers, reporting through success or failure
 * callbacks.
 */
package app.sessions;

import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public interface SessionConfigFetcher {
  public Object fetch(
      Map headers,
      Function2 onSuccess,
      Function2 onFailure,
      Continuation continuation);
}
