/*
 * Simulates a virtual pet on a MIDP canvas. It keeps hunger, mood, energy, weight, age and a
 * disease level, saves and restores them through a record store, and animates the pet as a state
 * machine. Each tick, updateState advances the sprite for the current state, counts steps and,
 * when an action has run long enough, calls requestAction; requestAction checks the stats and
 * either sets nextAction or substitutes a sitting pose. playAnimation then consumes nextAction: it
 * loads that action's sprite sheet, recentres the sprite and resets nextAction to -1. updateState
 * always finishes with chooseNextAction, which forces sleep at night and picks a random behaviour
 * when the pet is idle; updateStats separately applies elapsed game time, which runs three times
 * faster than real time, and once per game day ages the pet and changes its disease.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All sprite positions are computed from the fixed point (88,104): petX and petY put the centre of
 * the current frame there, and the sleeping basket is placed at an offset from it.
 */
public final class Pet extends AnimatedSprite {

    /**
     * Counts every advanceFrame call across all states and is never reset, so the first frame step
     * after a state change can come after fewer ticks than the requested divisor.
     */
    private int tickCounter = 0;
    /**
     * Game clock fields, public for other classes. The loading and new-pet constructors set them,
     * and chooseNextAction, requestAction and updateStats read hour for the sleep and wake
     * windows.
     */
    public int hour;
    public int minute;
    public int second;
    /**
     * Epoch milliseconds of the last point at which elapsed-time effects were applied. updateStats
     * measures game hours from here and moves it to now after applying them.
     */
    private long lastSaveTime;
    /**
     * Created in the base constructor; only the slot and new-pet constructors schedule a ClockTask
     * on it, every 1000 ms.
     */
    Timer timer;
    private ClockTask clockTask;
    private Date now;
    private Calendar calendar;
    /**
     * Epoch milliseconds when the pet was created; updateStats derives the game day index and the
     * age from the time since this moment.
     */
    private long birthTime;
    private Random random;
    /**
     * Canvas whose finished flag this class sets to end the game. It is set when a loaded save's
     * timestamp is not in the past, and in updateStats when hunger reaches zero or elapsed time
     * comes out negative.
     */
    private final MenuCanvas2 host;

    // index 2: treatment counter, index 3: day-processed flag, from index 10: disease level
    private String stateString;

    private int unusedFlag;

    /**
     * Recomputed on each processed day from the game days since birth, plus a starting two months.
     * ageYears also scales mood and hunger losses after long absences and raises newly seeded
     * disease.
     */
    private int ageMonths;
    private int ageYears;
    /**
     * Starts at 14 and grows by one on each processed game day on which hunger is at least 75;
     * nothing here lowers it.
     */
    private int weight;
    /**
     * Shown as a percentage where more is better. Elapsed time and disease lower it, doctor visits
     * and waking raise it, values under 50 or 25 seed disease on a new day, and reaching 0 ends
     * the game.
     */
    private int hunger;
    /**
     * Raised by play, walks, rolling, TV and meals, and lowered by elapsed time and disease.
     * updateStats clamps it at 0. Below 20, with energy above 40, it turns the subState 1 sitting
     * pose into anger.
     */
    private int mood;
    /**
     * An awake pet loses 15 per game hour, and an absence of four or more game hours zeroes it.
     * Eating regains one point per bite. Above 75 it lets a sick pet fall asleep.
     */
    private int energy;
    /**
     * Time the pet has been sick. It is cleared together with the sick flag once it passes 1800,
     * either counted one per updateStats call or recomputed there as game seconds since
     * lastSaveTime.
     */
    private int sickCounter;
    /**
     * Step counter shared by CHASE, SMELLING, ROLLING and READING. It must be 0 for a CHASE or
     * SMELLING request to be accepted.
     */
    private int idleCounter;
    /**
     * General per-action step counter. Several playAnimation cases and most completions reset it,
     * so its meaning depends on the current state.
     */
    private int frameCounter;
    private int tmpTime;
    /**
     * Whole game hours since lastSaveTime, as last computed by updateStats; a negative value means
     * the clock moved backwards.
     */
    private int hoursElapsed;

    /**
     * Pending action code, or -1 for none. requestAction writes it, and a few places set it
     * directly for forced sleep or sitting; playAnimation clears it when it switches to that
     * action.
     */
    private int nextAction;
    /**
     * Action code whose sprite sheet is loaded; it selects the branch in updateState and
     * drawScene.
     */
    public int state;
    /**
     * Factor for the ball's horizontal motion in drawScene, which adds 2*direction per draw: 1
     * moves it right, -1 left, 0 holds it.
     */
    private int direction;

    /**
     * Set at the end of every meal. While set, bathing and ball play are refused, and a rested pet
     * may fall asleep.
     */
    private boolean sick;
    /**
     * chooseNextAction only picks a new behaviour while this is true and nextAction is -1.
     * playAnimation clears it, and completing actions set it again.
     */
    private boolean idle;
    /**
     * While true, requestAction ignores everything except WAKING within game hours 9 to 16, and
     * chooseNextAction stays in its daytime branch.
     */
    private boolean sleeping;
    /**
     * advanceFrame steps forward while animating is true, otherwise backward while rewinding is
     * true, otherwise it holds the current frame.
     */
    private boolean animating;
    private boolean rewinding;

    private String ownerName;
    private String petName;
    /**
     * Copy of the level stored from index 10 of stateString, reloaded from there at the start of
     * every updateStats call.
     */
    private int disease;

    /**
     * Game day index, modulo 30, of the last day change handled by updateStats; when dayOfMonth
     * differs from it, a new day has begun.
     */
    private int lastDay;
    private int dayOfMonth;

    /**
     * Ball x position during PLAYING_BALL; while sleeping, posX and posY instead hold the basket's
     * top-left corner.
     */
    private int posX;
    private int posY;
    /**
     * Counts down by one per updateStats call until 0. A sleeping pet only wakes at 0, and a sick
     * pet only falls asleep at 0.
     */
    private int cooldown;

    /**
     * Stepped only in the WATCHING case of updateState and drawn at (0,55) during that state.
     */
    private AnimatedSprite tvAnimation;
    private Image bathtubImage;
    private Image ballImage;
    private Image basketImage;
    private Image lightsImage;
    private Image shadowImage;
    private Image sittingImage;
    private Image statusTextImage;

    /**
     * Top-left of the pet sprite, recomputed after each sheet change so that its frame is centred
     * on (88,104).
     */
    private int petX;
    private int petY;
    /**
     * Meaning depends on state: the starting pose for SITTING (0, 1 or 2), which reading sheet
     * READING loads, and the phase of ball play and eating.
     */
    private int subState;
    /**
     * Choice made at frame 3 of the first reading sheet: 3 switches to the third sheet when frame
     * 0 comes round, and 2 switches to the second sheet at frame 6.
     */
    private int readCount;

    /**
     * Sets up a fresh pet with default stats and loads the scene images; the other constructors
     * chain to it and then set the clock, the timer task and the random generator.
     */
    public Pet(MenuCanvas2 canvas) {
        // 12 matches the value playAnimation passes when it returns to this same image through
        // sittingImage.
        super(MenuCanvas2.loadImage("sitting.png"), 12);

        nextAction = -1;
        cooldown = 60;
        state = SLEEPING;
        sleeping = false;
        idle = true;
        frameCounter = idleCounter = subState = 0;
        direction = 1;

        this.setFrame(3);

        bathtubImage = MenuCanvas2.loadImage("bathtub.png");
        tvAnimation = new AnimatedSprite(MenuCanvas2.loadImage("tv.png"), 2);
        ballImage = MenuCanvas2.loadImage("ball.png");
        basketImage = MenuCanvas2.loadImage("basket.png");
        lightsImage = MenuCanvas2.loadImage("lights.png");
        shadowImage = MenuCanvas2.loadImage("shadow.png");
        sittingImage = MenuCanvas2.loadImage("sitting.png");
        statusTextImage = MenuCanvas2.loadImage("statustext.png");

        this.host = canvas;
        this.petName = "No Name";
        this.ownerName = "No Name";
        this.calendar = Calendar.getInstance(TimeZone.getDefault());
        this.now = new Date();
        this.timer = new Timer();
        this.birthTime = now.getTime();
        this.hunger = 60;
        this.mood = 70;
        this.energy = 25;
        this.weight = 14;
        this.ageMonths = 2;
        this.ageYears = 0;
        this.tmpTime = 0;
        this.unusedFlag = 1;
        this.lastDay = 0;
        // Eleven characters, so that index 2 holds the care digit, index 3 the day flag and
        // substring(10) a disease of 0; updateStats parses these positions on every call.
        this.stateString = "00000000000";
    }

    /**
     * Restores a saved pet from the given record and advances its clock by the game time that
     * passed since the last save.
     */
    public Pet(MenuCanvas2 canvas, int slot) {
        this(canvas);
        loadRecord(slot);
        // The clock starts from the time of day of birthTime, not of lastSaveTime, and the elapsed
        // game time is then added to it.
        now.setTime(this.birthTime);
        calendar.setTime(now);

        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
        this.second = calendar.get(Calendar.SECOND);

        now = new Date();

        // game time runs three times faster than real time
        long d = now.getTime() - this.lastSaveTime;

        // Example: a save 10 real minutes ago gives 600000 ms; times 3 is 1800000, and divided by
        // 1000 that is 1800 game seconds.
        d *= 3L;
        d /= 1000L;

        // Seconds carry into minutes and minutes into hours. With second 50, minute 40 and hour
        // 10, adding 1800 gives second 1850, then minute 70 and second 50, then hour 11 and minute
        // 10. Whole days are dropped by the final modulo.
        if (d > 0) {
            this.second += d;
            this.minute += this.second / 60;
            this.second %= 60;
            this.hour += this.minute / 60;
            this.minute %= 60;
            hour %= 24;
        } else {
            // A save time that is not in the past ends the game instead of advancing the clock.
            canvas.finished = true;
        }

        this.clockTask = new ClockTask(this);
        // From here on the ClockTask runs once per second on the timer's background thread.
        this.timer.schedule(this.clockTask, 0, 1000);
        this.state = SITTING;
        // Loaded pets sleep from hour 22 through hour 7, while a newly created pet also sleeps
        // from hour 20. Either way a sleeping pet starts in the basket at its fixed offset.
        if (hour >= 22 || hour <= 7) {
            sleeping = true;
            this.state = SLEEPING;
            setImage(MenuCanvas2.loadImage("sleeping.png"), 3, 0);
            this.posX = 88 - this.frameWidth/2 - 8;
            this.posY = 104 + this.frameHeight/2 - 18;
        } else {
            // An awake pet gets 180 updateStats calls before a sleep request can pass. With hunger
            // under 25 it starts in the subState 1 sitting pose.
            this.cooldown = 180;
            this.setFrame(3);
            if (hunger < 25) {
                subState = 1;
                animating = true;
            }
        }
        petX = 88;
        petY = 104;
        random = new Random();
        // Recomputed from the current sheet's frame size, which is the sleeping sheet's if that
        // was loaded above.
        petX = 88 - frameWidth/2;
        petY = 104 - frameHeight/2;
    }

    /**
     * Creates a new pet born now. lastSaveTime equals birthTime, so updateStats sees no elapsed
     * time at first.
     */
    public Pet(MenuCanvas2 canvas, String[] strings) {
        this(canvas);

        this.calendar = Calendar.getInstance(TimeZone.getDefault());
        now = new Date();
        this.birthTime = now.getTime();
        this.lastSaveTime = this.birthTime;
        now.setTime(this.birthTime);
        calendar.setTime(now);

        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
        this.second = calendar.get(Calendar.SECOND);
        this.clockTask = new ClockTask(this);
        this.timer.schedule(this.clockTask, 0, 1000);
        this.state = SITTING;
        if (hour >= 20 || hour <= 7) {
            sleeping = true;
            setImage(MenuCanvas2.loadImage("sleeping.png"), 3, 0);
            this.state = SLEEPING;
            this.posX = 88 - this.frameWidth/2 - 8;
            this.posY = 104 + this.frameHeight/2 - 18;
        } else {
            this.cooldown = 180;
            // An awake new pet starts animating the sitting sheet from frame 3.
            animating = true;
            this.setFrame(3);
        }
        petX = 88;
        petY = 104;
        random = new Random();
        petX = 88 - frameWidth/2;
        petY = 104 - frameHeight/2;
    }

    /**
     * Steps the sprite once every ticks calls and reports whether this call was a step; with ticks
     * 4, only calls on which tickCounter reaches a multiple of 4 return true. It returns true on
     * those calls even when the frame is held, so callers use the result as a step clock.
     */
    private final boolean advanceFrame(int ticks) {

        tickCounter++;

        if ((tickCounter % ticks) != 0) {
            return false;
        }

        if (animating) {
            nextFrame();
        }
        else if (rewinding) {
            previousFrame();
        }

        return true;
    }

    /**
     * Decides what the pet does on its own after each update: sleep at night, wake up after
     * sleeping, sleep off sickness, or a random behaviour when idle.
     */
    public final void chooseNextAction() {
        // Daytime is game hours 8 to 21. An already sleeping pet also takes this branch so that it
        // can wake, while an awake pet at night falls through to the forced sleep below.
        if ((hour > 7 && hour < 22) || sleeping) {

            if (sleeping) {
                // Waking clears sleeping, so the next call's WAKING request passes requestAction's
                // gate. It also gives 480 updateStats calls before the pet can be put back to
                // sleep.
                if (cooldown == 0) {
                    sleeping = false;

                    idle = true;

                    this.cooldown = 480;

                    return;
                }
            } else {
                // Sickness sleep needs the cooldown to have run out and energy above 75;
                // requestAction accepts SLEEPING here because sick is set.
                if (sick && (cooldown == 0) && (energy > 75)) {
                    this.cooldown = 300;
                    this.animating = true;
                    requestAction(SLEEPING);

                    return;
                }
            }

            // Random choices only start when nothing is pending and the last action has finished.
            // In the SLEEPING state this asks to wake; requestAction grants that at once after the
            // cooldown wake-up above, but while sleeping is still set only between game hours 9
            // and 16.
            if (nextAction == -1 && idle == true) {
                switch (state) {
                    case SLEEPING:
                        requestAction(WAKING);
                        break;

                    case STANDING:
                        requestAction(WALKING_IN);

                        return;

                    case SITTING:
                        // Six equally likely outcomes: 0 stands up, 1 reads, 2 rolls, 4 watches
                        // TV, and 3 or 5 leave the pet sitting. requestAction can still refuse any
                        // of these requests.
                        switch (randomInt(6)) {
                            case 0:
                                requestAction(STANDING);
                                break;

                            case 1:
                                requestAction(READING);
                                break;

                            case 2:
                                requestAction(ROLLING);
                                break;

                            case 3:
                                break;

                            case 4:
                                requestAction(WATCHING);
                                break;

                            default:
                                return;
                        }

                        return;

                    case WALKING_IN:
                        // Of five outcomes, 2 chases its tail and 3 sniffs; the others keep
                        // walking.
                        switch (randomInt(5)) {
                            case 2:
                                requestAction(CHASE);
                                break;

                            case 3:
                                requestAction(SMELLING);
                                break;

                            default:
                                return;
                        }

                        return;

                    default:
                        break;
                }
            }
        } else {
            // At night the sleep is set directly, bypassing requestAction's cooldown check, with
            // the basket placed at its fixed offset.
            posX = 88 - this.frameWidth/2 - 8;
            posY = 104 + this.frameHeight/2 - 18;
            sleeping = true;
            nextAction = SLEEPING;
        }
    }

    // clears the sign bit so the result is never negative
    private final int randomInt(int bound) {
        return (random.nextInt() << 1 >>> 1) % bound;
    }


    public final void setPetName(String name) {
        petName = name;
    }

    /**
     * Writes the persistent fields in a fixed order that loadRecord reads back in exactly the same
     * order, so adding or reordering a field means changing both. On any exception the message is
     * printed and a 512-byte zero array is returned.
     */
    public final byte[] serialize() {
        byte[] bytes = new byte[512];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeUTF(petName);
            dos.writeUTF(ownerName);
            dos.writeUTF(stateString);
            dos.writeLong(this.birthTime);
            dos.writeLong(this.lastSaveTime);
            dos.writeInt(this.hunger);
            dos.writeInt(this.mood);
            dos.writeInt(this.energy);
            dos.writeInt(this.weight);
            dos.writeInt(this.tmpTime);
            dos.writeInt(this.unusedFlag);
            dos.writeInt(this.lastDay);
            dos.flush();
            dos.close();

            bytes = baos.toByteArray();
        } catch (Exception exception) {
            System.out.println("Pet : getBytes() : " + exception);
        }

        return bytes;
    }

    /**
     * Reads the record with the given id from the MP2 store into a 512-byte buffer and parses it
     * with the serialize layout. The store is created if missing and closed before parsing. On any
     * exception, such as a missing record or one larger than the buffer, the error is printed and
     * fields not yet read keep their current values.
     */
    public final void loadRecord(int slot) {
        try {
            byte[] bytes = new byte[512];
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            RecordStore recordStore = RecordStore.openRecordStore("MP2", true);
            try {
                recordStore.getRecord(slot, bytes, 0);
            } finally {
                recordStore.closeRecordStore();
            }
            // The stream wraps the same array that getRecord filled, so after rewinding to its
            // start it parses the record bytes.
            dis.reset();
            this.petName = dis.readUTF();
            this.ownerName = dis.readUTF();
            this.stateString = dis.readUTF();
            this.birthTime = dis.readLong();
            this.lastSaveTime = dis.readLong();
            this.hunger = dis.readInt();
            this.mood = dis.readInt();
            this.energy = dis.readInt();
            this.weight = dis.readInt();
            this.tmpTime = dis.readInt();
            this.unusedFlag = dis.readInt();
            this.lastDay = dis.readInt();
        } catch (Exception exception) {
            System.out.println("Exception in getRecord " + exception);
        }
    }

    /**
     * Switches the sprite to the pending action. Each case loads that action's sheet from
     * resources with its count and starting frame, makes it the state, recentres the sprite with
     * the new frame size, clears nextAction and marks the pet busy. With nextAction -1 or an
     * unlisted value nothing changes, which lets callers invoke it every tick.
     */
    public final void playAnimation() {

        switch (nextAction) {

            case STANDING:
                // Standing starts at frame 3 and plays backwards, since only rewinding is set.
                setImage(MenuCanvas2.loadImage("standing.png"), 4, 3);
                state = nextAction;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                idle = false;
                animating = false;
                rewinding = true;
                break;

            case WALKING:
            case WALKING_IN:
                setImage(MenuCanvas2.loadImage("walking.png"), 4, 0);
                state = nextAction;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                animating = true;
                idle = false;
                frameCounter = 0;
                // Both walking actions also start the background music.
                GameMIDlet.playBgm();
                break;

            case BATHING:
                setImage(MenuCanvas2.loadImage("bathing.png"), 10, 0);
                state = nextAction;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                frameCounter = 0;
                idle = false;
                animating = true;
                break;

            case DOCTOR:
                // animating is left as it was, so whether the doctor sheet moves depends on the
                // previous action.
                setImage(MenuCanvas2.loadImage("doctor.png"), 1, 0);
                state = nextAction;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                idle = false;
                frameCounter = 0;
                break;

            case PLAYING_BALL:
                setImage(MenuCanvas2.loadImage("playing.png"), 7, 0);
                state = nextAction;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                idle = false;
                subState = 0;
                animating = true;
                frameCounter = 0;
                break;

            case WATCHING:
                setImage(MenuCanvas2.loadImage("watchingtv.png"), 4, 0);
                state = nextAction;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                idle = false;
                animating = true;
                break;

            case READING:
                // subState picks the reading sheet: 0 or 1 loads the first sheet and resets
                // readCount, while 2, 3 and 4 load the others. Any other value keeps the current
                // image, and the state still becomes READING.
                switch (subState) {
                    default:
                        break;

                    case 0:
                    case 1:
                        setImage(MenuCanvas2.loadImage("read1.png"), 9, 0);
                        readCount = 0;
                        break;

                    case 2:
                        setImage(MenuCanvas2.loadImage("read2.png"), 4, 0);
                        break;

                    case 3:
                        setImage(MenuCanvas2.loadImage("read3.png"), 6, 0);
                        break;

                    case 4:
                        setImage(MenuCanvas2.loadImage("read4.png"), 4, 0);
                        break;
                }

                state = nextAction;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                idle = false;
                animating = true;
                break;

            case SLEEPING:
                setImage(MenuCanvas2.loadImage("sleeping.png"), 3, 0);
                state = nextAction;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                animating = true;
                idle = false;
                break;

            case WAKING:
                setImage(MenuCanvas2.loadImage("aftersleep.png"), 7, 0);
                state = nextAction;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                idle = false;
                animating = true;
                break;

            case ANGRY:
                setImage(MenuCanvas2.loadImage("anger.png"), 4, 0);
                state = nextAction;
                frameCounter = 0;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                animating = true;
                idle = false;
                break;

            case ROLLING:
                setImage(MenuCanvas2.loadImage("roll.png"), 6, 0);
                state = nextAction;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                idle = false;
                animating = true;
                break;

            case EATING:
                setImage(MenuCanvas2.loadImage("eating.png"), 5, 0);
                state = nextAction;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                frameCounter = 0;
                subState = 0;
                idle = false;
                animating = true;
                break;

            case CHASE:
                setImage(MenuCanvas2.loadImage("chasingtail.png"), 6, 0);
                state = nextAction;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                animating = true;
                idle = false;
                break;

            case SMELLING:
                setImage(MenuCanvas2.loadImage("sniffing.png"), 4, 0);
                state = nextAction;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                animating = true;
                idle = false;
                break;

            case MATCH_FINDER:
                setImage(MenuCanvas2.loadImage("petmatchfinder.png"), 5, 0);
                state = nextAction;
                frameCounter = 0;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                idle = false;
                animating = true;
                break;

            case SITTING:
                // Returns to the preloaded sitting image instead of loading the file again.
                this.setImage(sittingImage, 12, 0);

                state = nextAction;
                petX = 88 - this.frameWidth/2;
                petY = 104 - this.frameHeight/2;
                nextAction = -1;
                idle = false;
                animating = true;
                rewinding = false;

                // The pose starts at frame 0 for a normal sit, at frame 10 for subState 1 and at
                // frame 2 for subState 2. updateState keeps each pose within its own frame range.
                if (subState == 0) {
                    setFrame(0);
                }
                else if (subState == 1) {
                    setFrame(10);
                }
                else if (subState == 2) {
                    setFrame(2);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Action codes used for state and nextAction. The numbering has gaps, and -1 means no pending
     * action.
     */
    static final int WALKING = 0;
    static final int BATHING = 1;
    static final int DOCTOR = 2;
    static final int PLAYING_BALL = 3;
    static final int WATCHING = 4;
    static final int READING = 5;
    static final int EATING = 6;
    static final int CHASE = 7;
    static final int SMELLING = 8;
    static final int SLEEPING = 9;
    static final int WAKING = 10;
    static final int STANDING = 11;
    static final int SITTING = 12;
    static final int ROLLING = 14;
    static final int WALKING_IN = 16;
    static final int MATCH_FINDER = 21;
    static final int ANGRY = 22;

    /**
     * Advances the current action by one tick. Most cases step the sprite through advanceFrame,
     * count steps and, once an action has run long enough, adjust stats and request the follow-up.
     * Cases ending with playAnimation apply an accepted request on the same tick; READING, ANGRY,
     * MATCH_FINDER and WATCHING call it only when they finish.
     */
    public final void updateState() {

        switch (state) {
            default:
                break;

            case CHASE:
                // The tail chase ends after 16 steps of 4 ticks (64 ticks), adding one mood and
                // asking to walk again. If that walk is refused, the counter restarts and the
                // chase continues.
                if (advanceFrame(4)) {
                    ++idleCounter;
                    if (idleCounter > 15) {
                        idleCounter = 0;
                        ++mood;
                        requestAction(WALKING_IN);
                    }
                }

                playAnimation();
                break;

            case SLEEPING:
                // Sleeping always animates, one frame every 3 ticks; only chooseNextAction ends
                // it.
                animating = true;
                advanceFrame(3);
                playAnimation();
                break;

            case STANDING:
                // Standing plays backwards one frame per tick, and after 31 ticks the pet walks
                // in.
                advanceFrame(1);
                ++frameCounter;
                if (frameCounter > 30) {
                    frameCounter = 0;
                    idle = true;
                    rewinding = false;
                    requestAction(WALKING_IN);
                }

                playAnimation();
                break;

            case WALKING_IN:
                if (advanceFrame(3)) {
                    ++frameCounter;
                    // At steps 7 and 14 there is a 1 in 10 chance, split evenly, of sniffing or
                    // chasing. requestAction turns either into a subState 1 sit if the stats or
                    // idleCounter do not allow it.
                    if (((frameCounter % 7) == 0) && (randomInt(10) == 0)) {
                        if (randomInt(2) == 0) {
                            requestAction(SMELLING);
                        }
                        else {
                            requestAction(CHASE);
                        }
                    }

                    // After 16 steps of 3 ticks the walk ends in a normal sit.
                    if (frameCounter > 15) {
                        frameCounter = 0;
                        idleCounter = 0;
                        subState = 0;
                        requestAction(SITTING);
                    }
                }

                playAnimation();
                break;

            case PLAYING_BALL:
                this.advanceFrame(4);

                // Phase 0 waits for the ball. The swing starts once the ball is at x 40 to 46, and
                // the ball stops at 47 or more. From frame 2 on, the ball is sent back left if it
                // is at 46 or beyond. At frame 4 one swing is counted, and a coin flip either
                // restarts this phase at frame 0 or switches to phase 1 at frame 6.
                if (subState == 0) {
                    if (this.getCurrentFrame() >= 2) {
                        if (posX >= 46) {
                            direction = -1;
                        }
                        if (this.getCurrentFrame() >= 4) {
                            this.setFrame(0);

                            animating = false;

                            // Adds 1 unless (mood+1)%100 is 99 or more; for example, mood 50 gives
                            // 51%100 = 51, so mood becomes 51.
                            mood += (mood + 1) % 100 >= 99 ? 0 : 1;
                            ++frameCounter;
                            subState = randomInt(2);

                            if (subState != 0) {
                                this.setFrame(6);
                            }
                        }
                    }
                    else if (posX >= 47) {
                        direction = 0;
                    }
                    else if (posX >= 40) {
                        animating = true;
                    }
                }
                else {
                    // Phase 1 plays the sheet backwards from frame 6 once the ball is at x 35 or
                    // more. When the frame drops below 4, the ball is sent left if it is at 38 or
                    // beyond, and a coin flip picks the next phase's start frame.
                    if (this.getCurrentFrame() < 4) {
                        if (posX >= 38) {
                            direction = -1;
                        }
                        this.setFrame(6);
                        rewinding = false;
                        subState = randomInt(2);
                        if (subState == 0) {
                            this.setFrame(0);
                        }
                    }
                    else if (posX >= 38 && subState == 0) {
                        direction = 0;
                    }
                    else if (posX >= 35) {
                        rewinding = true;
                    }
                }

                // After 16 phase-0 swings the game ends with +6 mood, unless that would pass 100,
                // and sitting is set directly. subState is left at 0 or 1, so the sit may start in
                // the subState 1 pose.
                if (frameCounter > 15) {
                    frameCounter = 0;

                    mood += (mood + 6) > 100 ? 0 : 6;

                    animating = false;

                    idle = true;

                    nextAction = SITTING;
                }

                playAnimation();
                break;

            case BATHING:
                this.advanceFrame(4);

                // Bath sequence: frame 4 is held, with animating switched back on after every 16
                // ticks counted there. Then the sheet swings between frames 7 and 8, counting
                // ticks on frame 8, until more than 250 are counted. It then jumps to frame 9 and
                // holds it for more than 140 ticks before the pet sits down.
                switch (this.getCurrentFrame()) {
                    case 4:
                        ++frameCounter;
                        animating = false;
                        rewinding = false;
                        if (frameCounter > 15) {
                            animating = true;
                            frameCounter = 0;
                        }
                        break;

                    case 7:
                    case 8:
                        if (this.getCurrentFrame() == 8) {
                            ++frameCounter;

                            animating = false;
                            rewinding = true;
                        }
                        else {
                            animating = true;
                            rewinding = false;
                        }

                        if (frameCounter > 250) {
                            animating = false;
                            rewinding = false;
                            this.setFrame(9);
                            frameCounter = 0;
                        }
                        break;

                    case 9:
                        ++frameCounter;
                        if (frameCounter > 140) {
                            idle = true;
                            subState = 0;
                            requestAction(SITTING);
                        }
                        break;

                    default:
                        break;
                }

                playAnimation();
                break;

            case DOCTOR:
                if (advanceFrame(1)) {
                    ++frameCounter;
                    if (frameCounter > 50) {
                        // One doctor visit takes 51 ticks. It raises the care digit by 1 up to 8,
                        // so it stays a single character. It adds 5 hunger unless that would pass
                        // 100, and lowers disease by 1 but not below 0. Example: stateString
                        // 00300000002 becomes 00400000001.
                        int careCounter = Integer.parseInt(stateString.substring(2, 3));
                        stateString = stateString.substring(0, 2)
                                + Integer.toString(careCounter + (careCounter + 1 < 9 ? 1 : 0))
                                + stateString.substring(3);
                        hunger += hunger + 5 > 100 ? 0 : 5;
                        disease -= disease - 1 < 0 ? 0 : 1;
                        stateString = stateString.substring(0, 10) + Integer.toString(disease);
                        frameCounter = 0;
                        idle = true;
                        subState = 0;
                        // A pet with hunger under 40 sits in the subState 1 pose, which can turn
                        // into anger.
                        if (hunger < 40) {
                            subState = 1;
                        }
                        requestAction(SITTING);
                    }
                }

                playAnimation();
                break;

            case READING:
                if (advanceFrame(4)) {
                    ++idleCounter;

                    // Reading flow: in subState 1, frame 3 picks what happens next. 1 in 5 sets
                    // readCount 3 and jumps to frame 6, so frame 0 later loads the third sheet.
                    // Otherwise 1 in 3 restarts the first sheet. Otherwise 1 in 10 sets readCount
                    // 2, so frame 6 loads the second sheet. Otherwise the sheet goes back to frame
                    // 0. Once idleCounter reaches 30, the pet sits down at frame 0.
                    if (subState == 1) {
                        if (idleCounter >= 30) {
                            if (getCurrentFrame() == 0) {
                                idle = true;
                                subState = 0;
                                requestAction(SITTING);
                                playAnimation();
                            }
                        }
                        else if (getCurrentFrame() == 0) {
                            if (readCount == 3) {
                                subState = 3;
                                requestAction(READING);
                                playAnimation();
                            }
                        }
                        else if (getCurrentFrame() == 6) {
                            if (readCount == 2) {
                                subState = 2;
                                requestAction(READING);
                                playAnimation();
                            }
                        }
                        else if (getCurrentFrame() == 3) {
                            if (randomInt(5) == 2) {
                                readCount = 3;
                                this.setFrame(6);
                            }
                            else if (randomInt(3) == 2) {
                                readCount = 4;
                                requestAction(READING);
                                playAnimation();
                            }
                            else if (randomInt(10) == 9) {
                                readCount = 2;
                            }
                            else {
                                this.setFrame(0);
                            }
                        }
                    }
                    else if (isLastFrame()) {
                        subState = 1;
                        requestAction(READING);
                        playAnimation();
                    }
                }

                break;

            case ANGRY:
                if (advanceFrame(3)) {
                    // Anger counts steps spent on its last frame, and after 3 of them the pet
                    // returns to the subState 1 sitting pose.
                    if (isLastFrame()) {
                        animating = false;
                        ++frameCounter;
                    }

                    if (frameCounter > 2) {
                        frameCounter = 0;
                        idle = true;
                        subState = 1;
                        this.requestAction(SITTING);
                        this.playAnimation();
                    }
                }
                break;

            case MATCH_FINDER:
                if (advanceFrame(3)) {
                    // The match finder holds its last frame for 16 steps of 3 ticks before a
                    // normal sit.
                    if (isLastFrame()) {
                        animating = false;
                        ++frameCounter;
                    }

                    if (frameCounter > 15) {
                        frameCounter = 0;
                        idle = true;
                        subState = 0;
                        this.requestAction(SITTING);
                        this.playAnimation();
                    }
                }
                break;

            case SMELLING:
                if (advanceFrame(4)) {
                    ++idleCounter;
                    // Sniffing lasts 21 steps of 4 ticks, then the pet walks again.
                    if (idleCounter > 20) {
                        idleCounter = 0;
                        this.requestAction(WALKING_IN);
                    }
                }

                this.playAnimation();
                break;

            case ROLLING:
                if (advanceFrame(3)) {
                    ++idleCounter;
                    // Rolling lasts 11 steps of 3 ticks, then the pet sits normally with one more
                    // mood.
                    if (idleCounter > 10) {
                        idleCounter = 0;
                        subState = 0;
                        ++mood;
                        this.requestAction(SITTING);
                    }
                }

                this.playAnimation();
                break;

            case WATCHING:
                if (advanceFrame(4)) {
                    // The TV sheet advances only while the pet watches, in step with the pet's own
                    // frames. After 16 steps the pet sits with one more mood.
                    this.tvAnimation.nextFrame();
                    ++frameCounter;

                    if (frameCounter > 15) {
                        frameCounter = 0;
                        idle = true;
                        subState = 0;
                        ++mood;
                        this.requestAction(SITTING);
                        this.playAnimation();
                    }
                }

                break;

            case SITTING:
                // Sitting steps every 5 ticks. In subState 0, frame 2 is snapped back to 0, and
                // after 51 steps the pet stands. At step 38, the only step under 51 where
                // frameCounter+1 is a multiple of 39, it may act: 1 in 10 to consider it, then 1
                // in 10 to read (0.01 overall), otherwise 1 in 10 to roll (0.009 overall).
                if (advanceFrame(5)) {
                    ++frameCounter;

                    if (subState == 0) {
                        if (frameCounter > 50) {
                            idle = true;
                            frameCounter = 0;
                            this.requestAction(STANDING);
                        }
                        else if (((frameCounter + 1) % 39) == 0) {
                            if (randomInt(10) == 4) {
                                if (randomInt(10) != 5) {
                                    if (randomInt(10) == 5) {
                                        idleCounter = 0;
                                        requestAction(ROLLING);
                                    } else {
                                        this.setFrame(0);
                                    }
                                }
                                else {
                                    idleCounter = 0;
                                    requestAction(READING);
                                }
                            }
                        }

                        if (this.getCurrentFrame() == 2) {
                            this.setFrame(0);
                        }
                    }
                    else if (subState == 2) {
                        if (frameCounter > 15) {
                            idle = true;
                            frameCounter = 0;
                            this.setFrame(0);
                            this.requestAction(STANDING);
                        }
                        else {
                            if (this.getCurrentFrame() == 6) {
                                this.setFrame(1);
                            }
                        }
                    }
                    else if (subState == 1) {
                        if (frameCounter > 15) {
                            idle = true;
                            frameCounter = 0;
                            this.setFrame(0);
                            if (mood < 20 && energy > 40) {
                                requestAction(ANGRY);
                            }
                            else {
                                requestAction(SITTING);
                            }
                        }
                        else if (getCurrentFrame() == 0) {
                            this.setFrame(10);
                        }
                    }
                }

                this.playAnimation();
                break;

            case WAKING:
                this.advanceFrame(2);

                // Waking ends on the sheet's last frame with +1 hunger, unless that would pass
                // 100, and the pet then stands.
                if (isLastFrame()) {
                    hunger += hunger + 1 > 100 ? 0 : 1;
                    idle = true;
                    animating = false;
                    requestAction(STANDING);
                }

                this.playAnimation();
                break;

            case WALKING:
                this.advanceFrame(3);

                // Walking counts every tick rather than every step, so it lasts 31 ticks and ends
                // with +6 mood unless that would pass 100.
                ++frameCounter;
                if (frameCounter > 30) {
                    idle = true;
                    frameCounter = 0;
                    subState = 0;
                    mood += mood + 6 > 100 ? 0 : 6;

                    this.requestAction(SITTING);
                }

                this.playAnimation();
                break;

            case EATING:
                this.advanceFrame(2);

                // Each bite adds one energy, capped at 100, and counts toward the meal. After a
                // bite, a coin flip chooses phase 0, which bites at frame 2, or phase 1, which
                // starts at frame 2 and bites when the sheet reaches frame 0.
                if (subState == 0) {
                    if (getCurrentFrame() == 2) {
                        energy += energy + 1 > 100 ? 0 : 1;
                        ++frameCounter;
                        this.setFrame(0);
                        animating = true;
                        subState = (randomInt(2));

                        if (subState != 0) {
                            this.setFrame(2);
                        }
                    }
                }
                else {
                    if (getCurrentFrame() == 0) {
                        animating = true;

                        energy += energy + 1 > 100 ? 0 : 1;
                        ++frameCounter;

                        subState = randomInt(2);

                        if (subState != 0) {
                            this.setFrame(2);
                        }
                    }
                }
                // After 21 bites the meal ends and leaves the pet sick, with a 100-call cooldown
                // before the sickness sleep check in chooseNextAction can apply.
                if (frameCounter > 20) {
                    sick = true;
                    cooldown = 100;
                    sickCounter = 0;
                    animating = false;
                    idle = true;
                    subState = 0;
                    ++mood;
                    nextAction = SITTING;
                    frameCounter = 0;
                }

                this.playAnimation();
                break;
        }
        // Runs after every case, so spontaneous choices and the night-time sleep are checked on
        // every tick.
        this.chooseNextAction();
    }

    /**
     * Draws the room, the current action's prop, the pet and the clock. The shadow follows the
     * pet's vertical position, 10 pixels below the bottom of its frame.
     */
    public final void drawScene(Graphics g) {
        g.drawImage(lightsImage, 25, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(shadowImage, 25, petY + frameHeight/2 + 10, Graphics.TOP | Graphics.LEFT);

        if (state == WATCHING) {
            tvAnimation.draw(g, 0, 55);
            // Shifts the pet 15 pixels right for TV watching; the next playAnimation recentres it.
            petX = 88 - this.frameWidth/2 + 15;
        }
        else if (state == BATHING) {
            g.drawImage(bathtubImage, 40, 145, Graphics.TOP | Graphics.LEFT);
        }
        else if (state == PLAYING_BALL) {
            // The ball moves 2 pixels per draw, not per update, so its speed follows the repaint
            // rate. Below 0 it is sent right, and past 50 it stops. Example: at 50 moving right it
            // goes to 52 and then holds until updateState sends it back.
            posX += 2*direction;

            if (posX < 0) {
                direction = 1;
            } else if (posX > 50) {
                direction = 0;
            }

            g.drawImage(ballImage, posX, 115, Graphics.TOP | Graphics.LEFT);
        }
        else if (state == SLEEPING) {
            // The basket position is reapplied on every draw while sleeping.
            posX = 88 - this.frameWidth/2 - 8;
            posY = 104 + this.frameHeight/2 - 18;

            g.drawImage(basketImage, posX, posY, Graphics.TOP | Graphics.LEFT);
        }

        // Any exception from drawing the pet is caught here, so the clock is still drawn.
        try { this.draw(g, petX, petY); }
        catch (Exception exception) {}

        this.clockTask.drawTime(g);
    }

    /**
     * Shows name, age, weight and a disease label chosen by level: 0 shows Nothing, 1 to 3 and any
     * value outside 0 to 11 show Fever, 4 to 7 the dental and nail text, and 8 to 11 the Devoming
     * text.
     */
    public final void drawInfo(Graphics g) {
        g.setColor(0xffffff);
        g.drawString("Pet Name : " + petName, 15, 35, Graphics.TOP | Graphics.LEFT);

        // A pet under a year shows months only; otherwise it shows years and the remaining months.
        if (ageYears == 0) {
            g.drawString("Age : " + ageMonths + " Months", 15, 50, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("Age : " + ageYears + " Year " + ageMonths + " Months", 15, 50, Graphics.TOP | Graphics.LEFT);
        }

        g.drawString("Weight : " + weight, 15, 65, Graphics.TOP | Graphics.LEFT);
        g.drawString("Disease : ", 15, 80, Graphics.TOP | Graphics.LEFT);

        switch (disease) {
            case 0:
                g.drawString("Nothing", 50, 95, Graphics.TOP | Graphics.LEFT);
                break;

            case 1:
            case 2:
            case 3:
                g.drawString("Fever", 50, 95, Graphics.TOP | Graphics.LEFT);
                break;

            case 4:
            case 5:
            case 6:
            case 7:
                g.drawString("Dental & Nail affected", 50, 95, Graphics.TOP | Graphics.LEFT);
                break;

            case 8:
            case 9:
            case 10:
            case 11:
                g.drawString("Devoming", 50, 95, Graphics.TOP | Graphics.LEFT);
                break;

            default:
                g.drawString("Fever", 50, 95, Graphics.TOP | Graphics.LEFT);
                break;
        }

        g.setColor(0);
        g.drawString("Back", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws hunger, energy and mood as bars whose height is half the value and whose bottom is at
     * y 170, each with its percentage 20 pixels above the bar's top. Example: hunger 60 gives a
     * 30-pixel bar from y 140, with its label at y 120.
     */
    public final void drawStatus(Graphics g) {
        g.setColor(0x3b3888);
        g.drawString(hunger + " %", 25, 150 - hunger/2, Graphics.TOP | Graphics.LEFT);
        g.drawString(energy + " %", 74, 150 - energy/2, Graphics.TOP | Graphics.LEFT);
        g.drawString(mood + " %", 135, 150 - mood/2, Graphics.TOP | Graphics.LEFT);
        g.fillRect(25, 170 - hunger/2, 10, hunger/2);
        g.fillRect(74, 170 - energy/2, 10, energy/2);
        g.fillRect(135, 170 - mood/2, 10, mood/2);
        g.drawImage(statusTextImage, 10, 176, Graphics.TOP | Graphics.LEFT);
        g.drawString("Back", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Applies the passage of time: sickness recovery, the cooldown tick, the effects of game hours
     * since lastSaveTime and, once per game day, ageing, disease and weight. Disease and the care
     * digit are read from stateString at the start and written back at the end, so any change to
     * disease made elsewhere must also go into stateString to survive the next call.
     */
    public final void updateStats() {

        // Only the upper bound of hunger is clamped; a value at or below zero is left for the
        // game-over check below.
        if (hunger > 100) {
            hunger = 100;
        }

        if (sick) {
            ++sickCounter;

            if (sickCounter > 1800) {
                sickCounter = 0;
                sick = false;
            }
        }

        // One call is one unit of cooldown.
        if (cooldown > 0) {
            --cooldown;
        }

        // Example: 30 real minutes since the last save is 1800000 ms; times 3 over 3600000 gives
        // 1.5, truncated to 1 game hour.
        now = new Date();
        long d = now.getTime();
        // game time runs three times faster than real time
        hoursElapsed = (int) ((d - this.lastSaveTime) * 3L / (1000L * 60L * 60L));
        // Everything from index 10 is the disease level, so it can grow past one digit; index 2 is
        // a single care digit.
        disease = Integer.parseInt(stateString.substring(10));

        int careCounter = Integer.parseInt(stateString.substring(2, 3));

        // Game seconds since birth. One game day is 86400 of them, or 8 real hours. Example: 20
        // real hours gives 216000 game seconds, which is day index 2.
        d = now.getTime() - birthTime;
        d *= 3L;
        d /= 1000;

        dayOfMonth = (int)(d/(60*60*24)) % 30;

        // Under 4 game hours, each elapsed hour costs an awake pet 15 energy. While energy
        // remains, hunger gains 2-disease (when at most 97) and mood gains 1-disease (when below
        // 90). Once energy is exhausted, hunger loses disease+10 and mood loses twice the disease.
        // lastSaveTime is then moved to now, so this runs about once per game hour.
        if (hoursElapsed < 4) {
            if (hoursElapsed > 0) {
                if (!sleeping) {
                    energy -= hoursElapsed * 15;

                    if (energy <= 0) {
                        energy = 0;
                        hunger -= disease + 10;
                        mood -= disease * 2;
                    } else {
                        hunger += hunger <= 97 ? 2 - disease : 0;
                        mood += mood < 90 ? 1 - disease : 0;
                    }
                }

                this.lastSaveTime = (new Date()).getTime();
            } else {
                now = new Date();
                sickCounter = (int) ((now.getTime() - this.lastSaveTime) * 3L / 1000L);

                if (sickCounter > 1800) {
                    sick = false;
                    sickCounter = 0;
                }
            }
        } else {
            // An absence of 4 or more game hours empties energy and always costs mood:
            // hoursElapsed times (ageYears+2), plus disease.
            energy = 0;

            // This is the game hour at the last save. If it was at night (20 to 6), hunger drops
            // only for hours beyond the first 6. Example: hour 5 with 9 hours elapsed gives saved
            // hour 20, 3 hungry hours and a loss of 3*(ageYears+2)+disease.
            int savedHour = (this.hour - hoursElapsed + 24) % 24;

            if (savedHour >= 20 || savedHour <= 6) {
                int hungryHours = hoursElapsed - (hoursElapsed >= 6 ? 6 : hoursElapsed);
                hunger -= hungryHours * (ageYears + 2) + disease;
            }

            mood -= hoursElapsed * (ageYears + 2) + disease;
            this.lastSaveTime = new Date().getTime();
        }

        // Day flag: the call that processes a new day sets it to 1, and any call that sees the
        // same day resets it to 0. A day change met while it is still 1 only moves lastDay
        // forward.
        String s = stateString.substring(3, 4);

        if (dayOfMonth != this.lastDay) {
            if (!s.equals("1")) {
                // Age counts 30-day game months since birth, plus 2. Example: 400 game days is 13
                // months, 15 with the offset, so 1 year and 3 months.
                this.ageMonths = (int)(d/(60*60*24*30));
                this.ageMonths += 2;
                this.ageYears = ageMonths / 12;
                this.ageMonths %= 12;

                // A healthy pet may fall ill on a new day, more severely when hungrier and older.
                // Hunger under 25 gives 6+ageYears, hunger under 50 gives 4+ageYears, and
                // otherwise a mood of 50 or less gives 2+ageYears. A new illness resets the care
                // digit.
                if (hunger < 25 && disease == 0) {
                    disease = 6 + ageYears;
                    careCounter = 0;
                }
                else if (hunger < 50 && disease == 0) {
                    disease = 4 + ageYears;
                    careCounter = 0;
                }
                else if (hunger >= 50 && disease == 0 && mood <= 50) {
                    disease = 2 + ageYears;
                    careCounter = 0;
                }

                // A healthy pet over 2 years gets disease 1. An ill pet with care has its disease
                // lowered by the care digit, not below 0, and care is reset once it is cured. An
                // ill pet without care worsens by 1 until 8. Example: hunger 40 at age 0 seeds 4,
                // and with care 0 it becomes 5 the same day.
                if (disease == 0) {
                    if (ageYears > 2) {
                        ++disease;
                    }
                }
                else if (careCounter != 0) {
                    this.disease -= disease - careCounter < 0 ? disease : careCounter;

                    if (disease == 0) {
                        careCounter = 0;
                    }
                }
                else {
                    disease += disease + 1 < 9 ? 1 : 0;
                }

                if (hunger >= 75) {
                    ++weight;
                }

                stateString = stateString.substring(0, 3) + "1" + stateString.substring(4);
            }
            this.lastDay = dayOfMonth;
        }
        else {
            stateString = stateString.substring(0, 3) + "0" + stateString.substring(4);
        }

        // Hunger at or below zero, or time running backwards, ends the game.
        if (hunger <= 0 || hoursElapsed < 0) {
            this.host.finished = true;
        }

        if (mood < 0) {
            mood = 0;
        }

        // Writes the care digit and disease back into their positions; the disease replaces
        // everything from index 10.
        stateString = stateString.substring(0, 2) + Integer.toString(careCounter) + stateString.substring(3);
        stateString = stateString.substring(0, 10) + Integer.toString(disease);
    }

    /**
     * Filters a requested action through the stats and sets nextAction for playAnimation to apply.
     * A refusal either leaves nextAction unchanged or substitutes a sitting pose: subState 2 for
     * bathing, the doctor, ball play and food, and subState 1 for chasing and sniffing.
     */
    public final void requestAction(int action) {
        if (!sleeping) {
            switch (action) {
                default:
                    return;

                case WALKING:
                    if (hunger > 30) {
                        nextAction = action;
                    }

                    return;

                case BATHING:
                    // A bath needs a pet that is not sick and has hunger above 50.
                    if (sick || hunger <= 50) {
                        nextAction = SITTING;
                        frameCounter = 0;
                        subState = 2;
                    } else {
                        nextAction = action;
                    }

                    return;

                case DOCTOR:
                    int careCounter = Integer.parseInt(stateString.substring(2, 3));

                    // && binds first, so the visit is refused when the pet is healthy with hunger
                    // over 45, or when the care digit is above 4. Example: hunger 60, disease 2,
                    // care 3 is accepted; care 5 is refused whatever the stats.
                    if (hunger > 45 && disease <= 0 || careCounter > 4) {
                        nextAction = SITTING;
                        frameCounter = 0;
                        subState = 2;
                    } else {
                        nextAction = action;
                    }

                    return;

                case PLAYING_BALL:
                    if (sick) {
                        nextAction = SITTING;
                        frameCounter = 0;
                        subState = 2;
                    }
                    else {
                        nextAction = action;
                    }

                    return;

                case WATCHING:
                    if (hunger > 50 && energy > 40 && mood > 35) {
                        nextAction = action;
                    }

                    return;

                case READING:
                    if (energy > 50 && hunger > 40) {
                        nextAction = action;
                    }

                    return;

                case EATING:
                    // Food is refused once energy reaches 85.
                    if (energy < 85) {
                        nextAction = action;
                    }
                    else {
                        nextAction = SITTING;
                        frameCounter = 0;
                        subState = 2;
                    }

                    return;

                case CHASE:
                case SMELLING:
                    // Accepted only from walking in, with hunger above 50, mood above 35 and
                    // idleCounter at 0.
                    if (state == WALKING_IN && hunger > 50 && idleCounter == 0 && mood > 35) {
                        nextAction = action;
                    }
                    else {
                        subState = 1;
                        frameCounter = 0;
                        nextAction = SITTING;
                    }

                    return;

                case ROLLING:
                    if (mood > 35) {
                        nextAction = action;
                    }

                    return;

                case WALKING_IN:
                    if (hunger >= 30) {
                        nextAction = action;
                    }

                    return;

                case SLEEPING:
                    // An awake pet sleeps only when the cooldown has run out or it is sick.
                    // Acceptance places the basket and sets sleeping, which then blocks further
                    // requests.
                    if (cooldown != 0 && !sick && !sleeping) {
                        sleeping = false;
                        return;
                    }

                    posX = 88 - this.frameWidth/2 - 8;
                    posY = 104 + this.frameHeight/2 - 18;
                    sleeping = true;
                    nextAction = action;
                    return;

                case WAKING:
                case STANDING:
                case SITTING:
                case MATCH_FINDER:
                case ANGRY:
                    nextAction = action;
                    return;
            }
        }

        // Reached only while sleeping, since every case above returns; the pet can then be woken
        // only between game hours 9 and 16.
        if (action == WAKING && hour < 17 && hour > 8) {
            nextAction = action;
        }
    }

}
