/**
 * Samples a smooth cubic curve through a list of (x, y) pairs using fixed-point arithmetic.
 * setPoints stores the pairs and derives the segment width. sample(x) then has evaluate turn the
 * parameter into a segment and a fraction, and blend four neighbouring pairs with cubic weights.
 * evaluate writes resultX/resultY, which sample reads straight afterwards and shifts down to whole
 * numbers.
 */
public final class CurveSampler {

    public int    scale;
    public int    offsetY   = 0;
    public int    offsetX   = 0;
    public int    resultX;
    public int    resultY;
    public short[] points;

    
    public static short[] defaultPoints = { 115, 6302, 112, 6220, 110, 5880, 114, 5528, 148, 5222,
                                             346, 4850, 128, 4564, 95, 4161, 95, 3793, 99, 3578, 99, 3188,
                                             259, 2902, 427, 2618, 423, 2175, 99, 2037, 95, 1757, 95, 1243,
                                             93, 773, 475, 476, 465, 39, 470, 46, 465, 46, 130, 1491 };

    public final void setPoints(short[] points) {
        this.points = points;
        // The first and last pairs only act as tangent neighbours, so the 0..1048576 range is
        // split into pairs-3 segments. The 23 default pairs give 1048576 / 20 = 52428.
        scale = 1048576 / ((this.points.length >> 1) - 3);
    }

    private void evaluate(int x) {
        // With scale 52428, x = 78642 gives pos 1 and remainder 26214. That becomes fraction
        // 128/256, then 8192/16384 (t = 0.5), with idx 4 selecting pairs 2 and 3.
        int pos = x / scale;

        // noch Bruchanteil auf scale-Breite beziehen
        //      (muss noch auf 8 Bit verschoben werden, siehe unten)
        x = ((x - (pos * scale)) << 8) / scale;

        // auf 14 Bit verschieben
        x <<= 6;

        // Index des ersten Stuetzpunkts; der vorherige Punkt liegt davor
        int idx = (pos + 1) << 1;
        if (idx + 1 > points.length) idx--;

        // Hilfsfunktionen - OK so, einfach einmal ausrechnen
        //      und Zwischenergebnisse in Variablen speichern
        int k;
        // x2 and x3 are t² and t³ scaled so that 65536 = 1.0. At t = 0.5 the weights come out as
        // s1 = s2 = 32768 and s3 = -s4 = 8192.
        int x2 = (x * x) >> 12;
        int x3 = ((x2 >> 2) * x) >> 12;

        // Hilfsfunktionen sind je 16 Bit breit
        int s1 = (x3 << 1) - (x2 + (x2 << 1)) + 65536;
        int s2 = (x2 + (x2 << 1)) - (x3 << 1);
        int s3 = (x3 - (x2 << 1)) + (x << 2);
        int s4 = x3 - x2;

        int p1X = points[idx] + offsetX;
        int p1Y = points[idx + 1] + offsetY;
        int p2X = points[idx + 2] + offsetX;
        int p2Y = points[idx + 3] + offsetY;

        int d1X = ((points[idx + 4] + offsetX) - p1X) >> 1;
        int d1Y = ((points[idx + 5] + offsetY) - p1Y) >> 1;

        int d2X = (p2X - (points[idx - 2] + offsetX)) >> 1;
        int d2Y = (p2Y - (points[idx - 1] + offsetY)) >> 1;

        // position X
        k = p1X * s1;
        k += p2X * s2;
        k += ((d2X * s3) + (d1X * s4));
        resultX = k;

        // position Y
        k = p1Y * s1;
        k += p2Y * s2;
        k += ((d2Y * s3) + (d1Y * s4));
        resultY = k;
    }

    public final int[] sample(int x) {
        evaluate(x);
        int[] value = new int[2];
        // The sums are 16.16 fixed point, so the shift keeps only the integer part.
        value[0] = resultX >> 16;
        value[1] = resultY >> 16;
        return value;
    }
    
}
