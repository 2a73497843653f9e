import java.util.Random;

public final class RandomSource {
   public RandomSource(BattleCanvas canvas) {
      new Random();
   }
}
