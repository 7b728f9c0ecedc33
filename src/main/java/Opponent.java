import java.util.Random;

import javax.microedition.m3g.Transform;

/**
 * The other fighter. Against the phone it chooses its own moves; in a Bluetooth battle it is the
 * peer's fighter, placed from the positions the peer sends. Its mesh is Scene3D.characters[5 + kind].
 */
public final class Opponent extends Player2
{
    /** Ticks left of an approach (isStunned) or a retreat (isGrounded), played out by RaceMover. */
    public int timer = 0;

    /**
     * The move last chosen: 0 punch, 1 hook, 2 heavy blow; in a Bluetooth battle, the state the
     * peer last sent.
     */
    public int type = 0;

    public int cooldown = 20;

    private final Random random = new Random();

    public Opponent(GameState game, Scene3D scene)
    {
        super(game, scene);
    }

    public final void place(float[] pos)
    {
        // A new Transform is the identity, so the fighter's rotation is reset and only the
        // translation (elements 3, 7 and 11) comes from pos.
        transform = new Transform();
        transform.get(matrix);
        matrix[3] = pos[0];
        matrix[7] = pos[1];
        matrix[11] = pos[2];
        transform.set(matrix);
        state = 20;
        frame = GameData.frameRanges[kind][20][0];
        isStunned = isGrounded = isCharging = isAirborne = isBlocking = false;
        setMotion(0, 0, 0);
    }

    /** Chooses what to do next while idle: close in when far, sometimes back off, else attack. */
    public final void think()
    {
        // The countdown runs only while idle and neither approaching nor retreating; from 20, the
        // first choice comes on the 20th such tick.
        if (state != 20 || isStunned || isGrounded || --cooldown > 0) {
            return;
        }
        // The next wait is 10 to 24 idle ticks.
        cooldown = 10 + random.nextInt(15);
        if (RaceMover.engageRangeSq > GameState.REACH_SQ) {
            isStunned = true;
            timer = 10;
        } else if (random.nextInt(4) == 0) {
            isGrounded = true;
            timer = 6;
        } else {
            // The move number is also its state, since states 0 to 2 index frameRanges directly.
            type = random.nextInt(3);
            state = type;
            frame = GameData.frameRanges[kind][state][0];
        }
    }

    /** In a Bluetooth battle: starts the state the peer sent when it changes, and plays on. */
    public final void play(int received)
    {
        // The same state sent again does not restart its animation.
        if (received != type) {
            type = received;
            state = received;
            frame = GameData.frameRanges[kind][state][0];
        }
        update();
    }

    /** Plays the current state; at its end the fighter stands idle, or lies down when beaten. */
    public final void update()
    {
        if (frame < GameData.frameRanges[kind][state][1]) {
            // Frames hold while a hit is pending.
            if (!game.hitPending) {
                frame++;
            }
        } else if (state != 24) {
            state = health > 0 ? 20 : 24;
            frame = GameData.frameRanges[kind][state][0];
        }
        Scene3D.animateMesh(frame, scene.characters[5 + kind], kind);
    }
}
