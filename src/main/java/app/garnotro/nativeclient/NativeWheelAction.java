/*
 * Chooses one wheel action: a draw when state, throttle and game allow and draws remain, otherwise
 * a check-in if none happened today and manual tries remain.
 */
package app.garnotro.nativeclient;

final class NativeWheelAction {
  enum Action { DRAW, CHECK_IN, NONE }

  private NativeWheelAction() {}

  static Action choose(
      boolean exactStateReady,
      boolean checkedInToday,
      int manualRemaining,
      int drawRemaining,
      boolean throttleReady,
      boolean gameAvailable
  ) {
    if (exactStateReady && throttleReady && gameAvailable && drawRemaining > 0) return Action.DRAW;
    if (!checkedInToday && manualRemaining > 0) return Action.CHECK_IN;
    return Action.NONE;
  }
}
