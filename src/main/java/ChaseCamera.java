/*
 * Aims and moves an M3G camera that watches two targets. The view is kept in pos as a 16-float
 * row-major matrix, the layout Transform.get and set use: pos[3], pos[7] and pos[11] hold the eye
 * position, and columns 0, 1 and 2 hold the camera's x, y and z axes; the targets a and b are
 * matrices of the same layout. Each follow, orbit or pull method moves the eye, mostly in the x/z
 * plane, then lookAt rebuilds the rotation toward a point set by the targets, and the result is
 * copied into poss. Only configure calls setTransform, so the other methods change poss but not
 * the node's own transform.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class ChaseCamera extends Camera
{
     public Transform poss;
     /**
      * Row-major copy of the camera matrix; the methods edit this array and then write it into
      * poss.
      */
     public float[] pos = new float[16];
     public float distance = 0.0F;
     public float[] backAxis = new float[3];
     public float[] sideAxis = new float[3];
     public float[] upAxis = new float[3];
     public GameState game = null;
     public boolean tracking = false;
     public int mode = 0;
     /**
      * Offset length pullBack multiplies by a's x column to place the eye beside the targets'
      * midpoint.
      */
     public int NEARDIS = 24;
     public static float[] upVector = new float[3];

     public ChaseCamera(GameState game)
     {
         this.game = game;
         this.poss = new Transform();
         // Reads the node's current transform so pos starts from where the camera already stands.
         getTransform(this.poss);
         this.poss.get(this.pos);
     }

     public final void configure(float[] tpos, int viewW, int viewH)
     {
		getTransform(this.poss );

		this.pos = new float[16];
    // Vertical field of view 80 degrees, near plane 1 and far plane 2000; the width is cast to
    // float so the aspect ratio is not truncated, e.g. 240 by 320 gives 0.75.
    setPerspective(80.0f, (float)viewW / viewH, 1.0f, 2000.0f);
		this.poss.get(this.pos);
		// The eye is placed at tpos and aimed at (0, 8, 0); setTransform then applies the matrix
		// to the node.
		this.pos[3] = tpos[0];
		this.pos[7] = tpos[1];
		this.pos[11] = tpos[2];
		lookAt(0, 8f, 0F);
		this.poss.set(this.pos);
		this.setTransform(this.poss);

     }




     public final void lookAt(float x, float y, float z)
     {
         {
         // backAxis points from the target to the eye. Example: eye (0, 8, 10) and target (0, 8,
         // 0) give (0, 0, 10), normalized to (0, 0, 1), which yields side (-1, 0, 0) and an
         // identity rotation, so the camera looks down its -z toward the target.
         this.backAxis[0] = (this.pos[3] - x);
         this.backAxis[1] = (this.pos[7] - y);
         this.backAxis[2] = (this.pos[11] - z);
         }

         float length = (float)Math.sqrt(this.backAxis[0] * this.backAxis[0] + this.backAxis[1] * this.backAxis[1] + this.backAxis[2] * this.backAxis[2]);
         // An eye placed exactly on the target leaves the matrix unchanged.
         if(length != 0)
         {
           float invlength = 1.0F / length;
           this.backAxis[0] *= invlength;
           this.backAxis[1] *= invlength;
           this.backAxis[2] *= invlength;
           // Crossing world up with the back vector gives (-backAxis[2], 0, backAxis[0]). This is
           // horizontal, but not unit length once the view tilts.
           this.sideAxis[0] = (-this.backAxis[2]);
           this.sideAxis[1] = 0.0F;
           this.sideAxis[2] = this.backAxis[0];
           this.upAxis[0] = (this.sideAxis[1] * this.backAxis[2] - this.sideAxis[2] * this.backAxis[1]);
           this.upAxis[1] = (this.sideAxis[2] * this.backAxis[0] - this.sideAxis[0] * this.backAxis[2]);
           this.upAxis[2] = (this.sideAxis[0] * this.backAxis[1] - this.sideAxis[1] * this.backAxis[0]);
           this.pos[0] = (-this.sideAxis[0]);
           this.pos[4] = (-this.sideAxis[1]);
           this.pos[8] = (-this.sideAxis[2]);
           // Column 1 is set to world up rather than upAxis, so the camera never rolls.
           this.pos[1] = 0;
           this.pos[5] = 1;
           this.pos[9] = 0;
           // upVector receives the true up vector (back x side). It is a shared static array, so
           // every instance writes to it.
           ChaseCamera.upVector[0] = this.upAxis[0];
           ChaseCamera.upVector[1] = this.upAxis[1];
           ChaseCamera.upVector[2] = this.upAxis[2];
           this.pos[2] = (this.backAxis[0]);
           this.pos[6] = (this.backAxis[1]);
           this.pos[10] = (this.backAxis[2]);
           // The bottom row is reset to (0, 0, 0, 1); the translation in pos[3], pos[7] and
           // pos[11] is kept.
           this.pos[12] = 0.0F;
           this.pos[13] = 0.0F;
           this.pos[14] = 0.0F;
           this.pos[15] = 1.0F;
           this.poss.set(this.pos);
         } else {
             System.out.println("length == 0");
         }
     }


     public final void followTarget(float[] af)
     {
         // Aims 8 units above the target's position.
         lookAt(af[3], af[7] + 8F, af[11]);
     }


     private void focusBetween(float[] a, float[] b)
     {
         // x and z aim at the midpoint, while the height is the sum of both y values over 3 plus
         // 8; e.g. y values 3 and 3 give 10.
         lookAt((a[3] + b[3]) / 2f, (a[7] + b[7]) / 3f + 8F, (a[11] + b[11]) / 2f);
     }

     private void moveForward(int p)
     {
       // Adds p times the back column, which points from the last aim point to the eye, so the eye
       // moves away from that point in x/z; moveBackward brings it closer.
       this.pos[3] += this.pos[2] * p;
       this.pos[11] += this.pos[10] * p;
     }



     private void moveBackward(int p)
     {
       this.pos[3] -= this.pos[2] * p;
       this.pos[11] -= this.pos[10] * p;
     }

     private int classifyAngle(float[] a, float[] b)
     {
       // The target's height is taken as 0, so the vector runs from ground level under a up to the
       // eye.
       float ax = this.pos[3] - a[3];
       float ay = this.pos[7] - 0;
       float az = this.pos[11] - a[11];
       // By precedence this is dot / |v| * |back|; back is unit length after lookAt, so the value
       // is the cosine between the vector and the back column.
       float cosa = RaceMover.dotProduct(ax, ay, az, this.pos[2], this.pos[6], this.pos[10]) / RaceMover.vectorLength(ax, ay, az) * RaceMover.vectorLength(this.pos[2], this.pos[6], this.pos[10]);
       float bx = this.pos[3] - b[3];
       float by = this.pos[7] - 0;
       float bz = this.pos[11] - b[11];
       float cosb = RaceMover.dotProduct(bx, by, bz, this.pos[2], this.pos[6], this.pos[10]) / RaceMover.vectorLength(bx, by, bz) * RaceMover.vectorLength(this.pos[2], this.pos[6], this.pos[10]);

// A cosine below 0.906 (about 25 degrees) for either target returns 1; both above 0.94 (about 20
// degrees) return 2; otherwise 0. A zero-length vector makes the cosine NaN, every test fails and
// 0 is returned.
if (cosa < 0.906F)//判断是是否在背后
{
  return 1;//落后
}
if ( cosb < 0.906F)//判断是是否在背后
{
  return 1;//落后
}
if ((cosb > 0.94F) && (cosa > 0.94F))
{
    return 2;//领先
}else
    return 0;
     }

private void updateDistance(float[] a, float[] b)
{
    float midX = (a[3] + b[3]) / 2F;
    float midZ = (a[11] + b[11]) / 2F;
    // Horizontal distance from eye to midpoint, e.g. eye at (0, 0) and midpoint (6, 8) give 10.
    distance = (float)Math.sqrt(RaceMover.square(this.pos[3] - midX) + RaceMover.square(this.pos[11] - midZ));
}

public final void followPlayers(float a[], float b[])
{
     // Distance is taken before the swing, and classifyAngle still tests against the back column
     // of the previous aim, because only focusBetween re-aims.
     updateDistance(a, b);
     swingBehind(a, b);
     // Result 1 moves the eye 3 units out; result 2 brings it 3 units closer only while it is more
     // than 20 units from the midpoint.
     int angleClass = classifyAngle(a, b);
     if(angleClass == 1)
     {
      moveForward(3);
     } else
     if(angleClass == 2)
     {
        if(this.distance > 20F)
        {
          moveBackward(3); //后移
        }
     }
     focusBetween(a, b);
     this.poss.set(this.pos);
     }

// rotates the x/z position of the matrix around (x, z)
private static void rotatePosition( float[] pos, float x,  float z, float sin, float cos) {
    float dx = pos[3];
    float dz = pos[11];
    dx -= x;
    dz -= z;
    // Rotates the offset by the angle whose sine and cosine are given; e.g. offset (1, 0) with sin
    // 1 and cos 0 becomes (0, -1).
    float rx = dx * cos + dz * sin;
    float rz = dz * cos - dx * sin;
    pos[3] = x + rx;
    pos[11] = z + rz;
}


private boolean swingBehind(float[] a, float[] b)
{
float midX = (a[3] + b[3]) / 2F;
float midZ = (a[11] + b[11]) / 2F;
  // (x, z) runs from the eye to the midpoint, and (tix, tiz) from a to the midpoint.
  float x =  midX - this.pos[3] ;
  float z =  midZ - this.pos[11] ;
  float tix = midX - a[3] ;
  float tiz = midZ - a[11] ;

 // h is the normalized cross product, the sine of the angle between the two vectors, and d is the
 // normalized dot product, its cosine. The eye turns only while |h| is below 0.9. If the targets
 // share x and z, or the eye sits on the midpoint, both are NaN and no branch runs.
 float h = -(z*tix-x*tiz)/(float)Math.sqrt((x*x+z*z)*(tix*tix+tiz*tiz));
float d = (x*tix+z*tiz)/(float)Math.sqrt((x*x+z*z)*(tix*tix+tiz*tiz));

 // turn the camera by 4 degrees around the midpoint of both targets
 if(d >= 0 &&  h < 0.90 && h >= 0.0)
 {
      // The sign of the sine picks the turn direction from the signs of d and h.
      rotatePosition(this.pos, midX, midZ, 0.06975647F, 0.9975641F);
   return  true;
 }
 if(d >= 0 &&  h <= 0 && h > -0.90)
 {
     rotatePosition(this.pos, midX, midZ, -0.06975647F, 0.9975641F);
   return true;
 }
 if(d <= 0 &&  h < 0.90 && h >= 0.0)
 {
   rotatePosition(this.pos, midX, midZ, -0.06975647F, 0.9975641F);
   return true;
 }
 if(d <= 0 && h <= 0 && h > -0.90 )
 {
   rotatePosition(this.pos, midX, midZ, 0.06975647F, 0.9975641F);
   return true;
 }

return false;
}

public final void followSafe(float[] a, float[] b)
{
         updateDistance(a, b);
         int angleClass = 0;
          // After a swing, re-aiming before classifyAngle makes the test use the new view
          // direction, unlike followPlayers.
          if(swingBehind(a, b))
          {
            focusBetween(a, b);
          }
          else
            {
                // Cleared when no swing was needed.
                game.cameraSwinging = false;
            }
         angleClass = classifyAngle(a, b);
         if(angleClass == 1)
         {
          // Steps of 2 units instead of the 3 used by followPlayers.
          moveForward(2);
         }
         else if(angleClass == 2)
         {
            if(this.distance > 20F)
            {
              moveBackward(2); //后移
            }
         }
         focusBetween(a, b);
         this.poss.set(this.pos);
}


/**
 * Eases the eye toward target a or b (chosen by side), rotated about their midpoint by PI / angle
 * and scaled by radius. steps is the number of frames left: each call covers 1 / steps of the gap,
 * and a value of 0 or less snaps at once. The returned array holds the goal x and z.
 */
public final float[] orbit(float a[], float b[], int steps, float angle, int radius, boolean flag, int side)
{
    float midX, midZ, alpha;
    midX = (a[3] + b[3]) / 2.0F;
    midZ = (a[11] + b[11]) / 2.0F;
    // alpha flips the turn direction when flag and side disagree in this pattern.
    if(flag && side == 1 || !flag && side == 0)
        alpha = -1F;
    else alpha = 1.0F;
    float goal[];
    if(side == 0)
        goal = RaceMover.rotateDirection(a[3], a[11], midX, midZ, (float)Math.sin((alpha * -1 * Math.PI) / angle), (float)Math.cos((alpha * -1 * Math.PI) / angle));
    else
        goal = RaceMover.rotateDirection(b[3], b[11], midX, midZ, (float)Math.sin((alpha * -1 * Math.PI) / angle), (float)Math.cos((alpha * -1 * Math.PI) / angle));
	// rotateDirection's result is scaled by radius and offset from the midpoint to form the goal.
	goal[0] = midX + goal[0] * radius;
    goal[1] = midZ + goal[1] * radius;
    // Example: eye x 0, goal x 8 and steps 4 move the eye to 2; with steps 3 on the next call it
    // reaches 4.
    if(steps > 0)
    {
      pos[3] += (goal[0] - pos[3]) / steps;
      pos[11] += (goal[1] - pos[11]) / steps;
    } else
    {
      pos[3] = goal[0];
      pos[11] = goal[1];
    }
focusBetween(a, b);
poss.set(pos);
    return goal;
}

/**
 * Same as orbit, but angle is in degrees, radius is never allowed below sqrt(engageRangeSq), and
 * the eye height is set to height. The camera looks 5 units along the back column of target a
 * (lookTarget 0) or target b.
 */
public final float[] orbitWithHeight(float a[], float b[], int steps, float angle, float radius, boolean flag, int side, float height, int lookTarget)
{
    float midX, midZ, alpha, minRadius;
    midX = (a[3] + b[3]) / 2.0F;
    midZ = (a[11] + b[11]) / 2.0F;
    // engageRangeSq is a squared distance, so its root is the minimum radius.
    minRadius = (float)Math.sqrt(RaceMover.engageRangeSq);
    if(radius < minRadius)
        radius = minRadius;
    if(flag && side == 1 || !flag && side == 0)
        alpha = -1F;
    else alpha = 1.0F;
    float goal[];
    if(side == 0)
        goal = RaceMover.rotateDirection(a[3], a[11], midX, midZ, (float)Math.sin((alpha * -angle * Math.PI) / 180), (float)Math.cos((alpha * -angle * Math.PI) / 180));
    else
        goal = RaceMover.rotateDirection(b[3], b[11], midX, midZ, (float)Math.sin((alpha * -angle * Math.PI) / 180), (float)Math.cos((alpha * -angle * Math.PI) / 180));
    goal[0] = midX + goal[0] * radius;
    goal[1] = midZ + goal[1] * radius;
    if(steps > 0)
    {
        pos[3] += (goal[0] - pos[3]) / steps;
        pos[11] += (goal[1] - pos[11]) / steps;
        // The height is set at once in both branches; only x and z are eased.
        pos[7] = height;
    } else
    {
        pos[3] = goal[0];
        pos[11] = goal[1];
        pos[7] = height;
    }
    if(lookTarget == 0)
        lookAt(a[3] + 5F * a[2], (a[7] + b[7]) / 2F + 8F, a[11] + 5F * a[10]);
    else
        lookAt(b[3] + 5F * b[2], (a[7] + b[7]) / 2F + 8F, b[11] + 5F * b[10]);
    poss.set(pos);
    return goal;
}

     public final float[] pullBack(float a[], float b[], float steps, boolean flag, int side)
     {
         float midX, midZ, alpha;
         midX = (a[3] + b[3]) / 2.0F;
         midZ = (a[11] + b[11]) / 2.0F;
         if(flag && side == 1 || !flag && side == 0)
             alpha = -1F;
         else alpha = 1.0F;
         float goal[] = new float[3];
         // The goal lies NEARDIS times a's x column away from the midpoint in x/z, on the side
         // alpha picks; goal[1] is returned but never applied to the eye.
         goal[0] = midX - alpha * NEARDIS * a[0];
         goal[1] = 2F;
         goal[2] = midZ - alpha * NEARDIS * a[8];
         if(steps > 0.0F)
         {
             pos[3] += (goal[0] - pos[3]) / steps;
             pos[11] += (goal[2] - pos[11]) / steps;
         } else
         {
             pos[3] = goal[0];
             pos[11] = goal[2];
         }
         // The eye rises by 1 per call while at or below 18, e.g. 18 becomes 19 and then stays.
         if(pos[7] <= 18F)
             pos[7]++;
         focusBetween(a, b);
         poss.set(pos);
         return goal;
     }

     public final void panLeft()
     {
         // Moves the eye 2 units against the camera's x column in x/z, toward its left.
         this.pos[3] -= 2F * this.pos[0];
         this.pos[11] -= 2F * this.pos[8];

         panned = true;
         poss.set(pos);
     }
     public boolean panned;
     public boolean frozen;
     public boolean liftPending;
     public final void lift()
     {
         // pos[5] is 1 after lookAt, so each call raises the eye by 3 units.
         this.pos[7] += 3F * this.pos[5];
         liftPending = false;
         poss.set(pos);
     }

}
