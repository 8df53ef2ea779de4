/*
 * Fixed-point integer arithmetic with 12 fraction bits, so 4096 means 1.0. mul and div first shift
 * oversized operands down to keep 32-bit intermediates from overflowing, which costs low bits. sin
 * and sqrt are built on mul and div. The shared static status is set to 1 by sqrt on negative
 * input and to 2 when a mul or sqrt result comes out negative, and nothing here clears it.
 */
package monkey;

public class FixedMath {
   public static int status = 0;

   public static final int toInt(int value) {
      // The arithmetic shift floors, so -2048 (-0.5) gives -1.
      return value >> 12;
   }

   public static int sin(int value) {
      // 234682 is about 4096 × 180 / π, which turns the value into fixed-point degrees; 1474560 is
      // 360 × 4096.
      int angle = mul(value, 234682);
      angle %= 1474560;
      if(angle < 0) {
         angle += 1474560;
      }

      // Angles from 90 to 270 degrees are mirrored to 180 minus the angle, and 270 to 360 are made
      // negative, which leaves -90..90 for the polynomial.
      if (angle >= 368640 && angle < 1105920) {
         angle = 737280 - angle;
      } else if (angle >= 1105920 && angle < 1474560) {
         angle = -(1474560 - angle);
      }

      // Dividing by 90 gives quarter turns, with 4096 at 90 degrees. The odd polynomial then
      // approximates the sine; its leading 6434 is about π/2 × 4096.
      angle /= 90;
      int square = mul(angle, angle);
      int poly = -18;
      poly = mul(poly, square);
      poly += 326;
      poly = mul(poly, square);
      poly -= 2646;
      poly = mul(poly, square);
      poly += 6434;
      return mul(poly, angle);
   }

   public static final int cos(int value) {
      // 6434 is about π/2 × 4096, so this computes sin(π/2 − x).
      return sin(6434 - value);
   }

   public static final int mul(int left, int right) {
      if ((left & 4095) == 0) {
         return (left >> 12) * right;
      } else if ((right & 4095) == 0) {
         return left * (right >> 12);
      } else {
         boolean negative = (left < 0) ^ (right < 0);
         if (left < 0) {
            left = -left;
         }

         if (right < 0) {
            right = -right;
         }

         int shift = 12;
         int mask = 4095;

         int result;
         // Both operands are halved, dropping one fraction bit each time, until the larger is
         // below 2^(31 - shift), so the partial products fit in an int.
         for(; (left >= right ? left : right) >= 1 << 31 - shift; --shift) {
            left >>= 1;
            right >>= 1;
            mask >>= 1;
         }

         // Example: 1.5 × 2.5 is 6144 × 10240. The whole parts give 8192, and the fraction and
         // cross terms add 1024, 2048 and 4096, for a total of 15360, which is 3.75.
         result = (left >> shift) * (right >> shift) << shift;
         result += (left & mask) * (right & mask) >> shift;
         result += (left & ~mask) * (right & mask) >> shift;
         result += (left & mask) * (right & ~mask) >> shift;
         result <<= 12 - shift;
         if(result < 0) {
            status = 2;
         }

         if(negative) {
            return -result;
         } else {
            return result;
         }
      }
   }

   public static final int div(int dividend, int divisor) {
      if (divisor == 4096) {
         return dividend;
      }

      // A divisor of 0 also takes this path and throws ArithmeticException.
      if ((divisor & 4095) == 0) {
         return dividend / (divisor >> 12);
      } else {
         boolean negative = (dividend < 0) ^ (divisor < 0);
         if (dividend < 0) {
            dividend = -dividend;
         }

         if (divisor < 0) {
            divisor = -divisor;
         }

         int shift;
         for(shift = 12; (dividend > divisor ? dividend : divisor) >= 1 << 31 - shift; --shift) {
            dividend >>= 1;
            divisor >>= 1;
         }

         // Example: 3.0 / 1.5 is (12288 << 12) / 6144 = 8192, which is 2.0. When shift was
         // lowered, the last 12 - shift bits come out zero.
         int quotient = (dividend << shift) / divisor << 12 - shift;
         if(negative) {
            return -quotient;
         } else {
            return quotient;
         }
      }
   }

   public static final int sqrt(int value) {
      if(value < 0) {
         status = 1;
      }

      // Returning early for zero keeps the Newton step from dividing by 0.
      if(value == 0) {
         return 0;
      } else {
         int guess;
         // The first guess is piecewise linear. Example: 10000.0 gives 10000 × 15 / 4096 + 64 ≈
         // 100.6 before iterating.
         if(value > 40345600) {
            guess = mul(value, 15) + 262144;
         } else if(value > 8192000) {
            guess = mul(value, 32) + 118784;
         } else {
            guess = mul(value, 55) + 73728;
         }

         // At most 12 updates run. In guess + div(value, guess) >> 1, the + binds first, so the
         // sum is halved.
         int steps = 12;

         // Newton iteration until the estimate repeats or the steps run out
         for(int previous = 0; (guess = guess + div(value, guess) >> 1) != previous && steps != 0; previous = guess, --steps) {
         }

         if(guess < 0) {
            status = 2;
         }

         return guess;
      }
   }
}
