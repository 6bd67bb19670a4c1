package app.sessions;

import java.util.Map;

import functions.TwoArgFunction;

public interface SessionConfigFetcher {
  public Object fetch(
      Map headers,
      TwoArgFunction onSuccess,
      TwoArgFunction onFailure,
      async.SuspendCallback continuation);
}
