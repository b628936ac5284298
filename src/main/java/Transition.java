import javax.microedition.lcdui.Graphics;

// The closing transition between screens: two black bands close in from the top and the bottom.
public final class Transition {
    private long startTime = 0;

    public final void reset() {
        startTime = 0;
    }

    // Draws the next step; true while the bands are still closing.
    public final boolean draw(Graphics g) {
        long now = System.currentTimeMillis();
        if (startTime == 0) startTime = now;
        int half = GameCanvas.screenHeight / 2;
        int band = (int) ((now - startTime) * half / 400);
        if (band > half) band = half;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, band);
        g.fillRect(0, GameCanvas.screenHeight - band, GameCanvas.screenWidth, band);
        return band < half;
    }
}
