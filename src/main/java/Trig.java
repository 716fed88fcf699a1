/** Sine and cosine of an angle in degrees, as integers scaled by 10000. */
final class Trig
{
    static final int sin(short angle)
    {
        return (int) (Math.sin(Math.toRadians(angle)) * 10000);
    }

    static final int cos(short angle)
    {
        return (int) (Math.cos(Math.toRadians(angle)) * 10000);
    }
}
