/**
 * Keeps no state; its constructor ignores the given canvas.
 */
public final class RandomSource {
   public RandomSource(BattleCanvas canvas) {
   }
}
