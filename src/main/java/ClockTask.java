/*
 * Advances a game clock held in shared Pet fields on each timer tick and keeps an HH:MM string for
 * drawing; run updates the time, rebuilds the text, then calls updateStats.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class ClockTask extends TimerTask
{
    private Pet game;
    private String timeText;

    public ClockTask(Pet game)
    {
        this.game = game;
        // Pads to two digits: 7 gives "07", 0 gives "00", 12 stays "12".
        timeText = game.hour == 0 ? "00" : game.hour < 10 ? "0" + String.valueOf(game.hour) : String.valueOf(game.hour);
        timeText += ":";
        timeText += game.minute == 0 ? "00" : game.minute < 10 ? "0" + String.valueOf(game.minute) : String.valueOf(game.minute);
    }

    public final void drawTime(Graphics g)
    {
        g.setColor(0xffffff);
        // Draws at the left edge, one font height above y 208.
        g.drawString(timeText, 0, 208 - g.getFont().getHeight(), 0);
    }

    public final void run()
    {
        // Seconds reset to 0 at 60 or more, so a remainder is dropped.
        game.second += 3;

        if (game.second >= 60)
        {
            game.minute++;
            game.second = 0;
        }

        if (game.minute >= 60)
        {
            game.hour++;
            // Wraps 24 to 0, so hours run 0 to 23.
            game.hour %= 24;
            game.minute = 0;
        }

        timeText = game.hour == 0 ? "00" : game.hour < 10 ? "0" + String.valueOf(game.hour) : String.valueOf(game.hour);
        timeText += ":";
        timeText += game.minute == 0 ? "00" : game.minute < 10 ? "0" + String.valueOf(game.minute) : String.valueOf(game.minute);

        game.updateStats();
    }
}
