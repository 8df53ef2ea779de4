/*
 * Mutable integer x/y pair: create and copy return new points, copyTo overwrites an existing one,
 * and clear sets both coordinates to 0.
 */
package monkey;

public final class Point {
   public int x;
   public int y;

   public static Point create(int xPos, int yPos, boolean check) {
      Point p = new Point();
      p.x = xPos;
      p.y = yPos;
      return p;
   }

   public final Point copy() {
      Point p = new Point();
      p.x = this.x;
      p.y = this.y;
      return p;
   }

   public final void copyTo(Point pointTo) {
      pointTo.x = this.x;
      pointTo.y = this.y;
   }

   public final void clear() {
      this.x = 0;
      this.y = 0;
   }
}
