/** Sine and cosine of an angle in degrees, as integers scaled by 10000. */
final class Trig
{
    static final int sin(short angle)
    {
        // Adding 0.5 before floor rounds to nearest: 30 degrees gives 5000.
        return (int) Math.floor(Math.sin(Math.toRadians(angle)) * 10000 + 0.5);
    }

    static final int cos(short angle)
    {
        return (int) Math.floor(Math.cos(Math.toRadians(angle)) * 10000 + 0.5);
    }
}
