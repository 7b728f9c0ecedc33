/*
 * Drives one skinned character mesh by turning an integer frame index into animation time, always
 * as (frame * frameScale[kind]) >> 10. GameData.frameRanges[kind][state] gives each state's start
 * frame ([0]) and end frame ([1]). Each update method is called once per tick. It animates the
 * current frame, then advances it, holds it or loops it. When a state's range ends, the method
 * takes the next state from inputQueue via queueIndex, or falls back to state 20, 24 or 38, and
 * may hand control back to the game through game.setState. The mesh and bones must be set by
 * applyPositionWithBones, or by applyPosition on an already assigned skinnedMesh, before any
 * update or updateBoneTransforms call.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Transform;

public final class SkinnedActor extends Player2
{

// ─── Frame range tables ───────────────────────────────────────────────────

	public int[][] rangeTable = { { 217, 219 }, { 217, 219 }, { 217, 219 }, { 217, 219 }, { 217, 219 } };

// ─── Skinning ─────────────────────────────────────────────────────────────

	public SkinnedMesh skinnedMesh;
	/**
	 * Five bone nodes, filled from five node IDs; slot 4 is refreshed on every
	 * updateBoneTransforms call.
	 */
	public Group[]        bones          = new Group[5];
	/**
	 * Row-major 4x4 world matrices of the bones, copied out of boneTransforms.
	 */
	public float[][]      boneMatrices   = new float[5][16];
	/**
	 * Reused Transform per bone, so reading a world transform allocates nothing.
	 */
	public Transform[]    boneTransforms = new Transform[5];

// ─── State ────────────────────────────────────────────────────────────────

	public int    maxHealth    = 1000;
	/**
	 * Number of ticks that state 35 or 33 stays on its pause frame; zeroed whenever a state's
	 * range finishes.
	 */
	public int    pauseCount   = 0;
	/**
	 * Tick count for the state 38 exit sequence (hands off at 40) and for updateStrike (hands off
	 * at 50); reset to 0 after each hand-off.
	 */
	public int    frameCounter = 0;
	/**
	 * Ticks already spent holding in stepFrameWithDelay; the state 38 path also overwrites it with
	 * frameCounter.
	 */
	public int    holdCounter;
	/**
	 * Offset past frame that animateOffset has reached.
	 */
	public int    extraFrames  = 0;
	/**
	 * True while the state 20 loop that follows state 38 or a strike is running.
	 */
	public boolean exiting;


	public SkinnedActor( final GameState game, final Scene3D scene )
	{
		super( game, scene );
		// health starts at maxHealth, so updateState and updateDown first go to state 20
		// instead of 24.
		health = maxHealth;
		// -1 marks an empty queue slot; the end-of-state logic stops draining at the first -1.
		for ( int i = 0; i < inputQueue.length; i++ ) {
			inputQueue[i] = -1;
		}
		for ( int i = 0; i < boneTransforms.length; i++ ) {
			// Allocated up front because getTransformTo writes into an existing Transform.
			boneTransforms[i] = new Transform();
		}
	}



    // Sets the frame to the start of the current state's range

    public final void setFrameToStart() {
        // Index [0] of a frameRanges entry is the start frame and [1] the end frame.
        frame = GameData.frameRanges[kind][state][0];
    }


// =============================================================================
//  POSITIONING & MESH SETUP
// =============================================================================

	// Set world position, reset input queue, populate bones from damageTable[].
	public final void applyPosition( final float[] pos )
	{
		for ( int i = 0; i < inputQueue.length; i++ ) {
			inputQueue[i] = -1;
		}
		// A fresh Transform reads back as identity, so any earlier rotation or scale is dropped
		// and only the translation is set. Requires skinnedMesh to be assigned and matrix to hold
		// at least 16 floats.
		transform = new Transform();
		transform.get( matrix );
		// M3G matrices are row-major, so entries 3, 7 and 11 are the X, Y and Z translation.
		matrix[3]  = pos[0];
		matrix[7]  = pos[1];
		matrix[11] = pos[2];
		transform.set( matrix );
		skinnedMesh.setTransform( transform );
		// Node IDs for the five bones come from damageTable[kind] columns 0 to 4; a missing ID
		// gives a null bone.
		bones[0] = ( Group ) skinnedMesh.find( GameData.damageTable[kind][0] );
		bones[1] = ( Group ) skinnedMesh.find( GameData.damageTable[kind][1] );
		bones[2] = ( Group ) skinnedMesh.find( GameData.damageTable[kind][2] );
		bones[3] = ( Group ) skinnedMesh.find( GameData.damageTable[kind][3] );
		bones[4] = ( Group ) skinnedMesh.find( GameData.damageTable[kind][4] );
	}

	// Like applyPosition but with explicit bone indices, uniform 100x scale on all axes.
	public final void applyPositionWithBones( final float[] pos, int b0, int b1, int b2, int b3, int b4 )
	{
		for ( int i = 0; i < inputQueue.length; i++ ) {
			inputQueue[i] = -1;
		}
		skinnedMesh = scene.characters[kind];
		matrix = new float[16];
		// Starts from the mesh's current transform, so the off-diagonal entries keep whatever the
		// mesh already had.
		skinnedMesh.getTransform( transform );
		transform.get( matrix );
		matrix[3]  = pos[0];
		matrix[7]  = pos[1];
		matrix[11] = pos[2];
		// Overwriting the diagonal gives a scale of 100 only when the mesh carries no rotation.
		matrix[0]  = 100.0f;   // X scale
		matrix[5]  = 100.0f;   // Y scale
		matrix[10] = 100.0f;   // Z scale
		transform.set( matrix );
		skinnedMesh.setTransform( transform );
		bones[0] = ( Group ) skinnedMesh.find( b0 );
		bones[1] = ( Group ) skinnedMesh.find( b1 );
		bones[2] = ( Group ) skinnedMesh.find( b2 );
		bones[3] = ( Group ) skinnedMesh.find( b3 );
		bones[4] = ( Group ) skinnedMesh.find( b4 );
	}

// =============================================================================
//  PER-FRAME UPDATE
// =============================================================================

	// Frame advance, input queue drain and state transitions, including the state 38 sequence.
	public final void updateAnimation( final int endFrame )
	{

		// ── State 38 and its exit sequence ────────────────────────────────
		if ( ( state == 38 ) || exiting )
		{
			if ( !exiting && ( state == 38 ) )
			{
				if ( frame < endFrame )
				{
					if ( state == 38 )
					{
						// Example: with a start frame of 100 and frameCounter at 5, the next frame
						// is 100 + (5 >> 1) = 102. The pose therefore moves one frame every two
						// ticks, driven by the counter rather than by frame++.
						skinnedMesh.animate( ( frame * frameScale[kind] ) >> 10 );
						frame        = GameData.frameRanges[kind][38][0] + ( frameCounter >> 1 );
						holdCounter  = frameCounter;
					}
					else
					{
						skinnedMesh.animate( ( frame * frameScale[kind] ) >> 10 );
						frame = GameData.frameRanges[kind][20][0];
					}
					frameCounter++;
					return;
				}
				// frameCounter is not reset here, so the 40-tick limit below also counts the ticks
				// already spent in state 38.
				state      = 20;
				frame      = GameData.frameRanges[kind][20][0];
				skinnedMesh.animate( ( frame * frameScale[kind] ) >> 10 );
				exiting    = true;
				return;
			}
			// While game.holdActive is set, the counter stalls and the state 20 loop runs longer.
			if ( !game.holdActive ) frameCounter++;
			if ( frame < GameData.frameRanges[kind][20][1] )
			{
				frame++;
				skinnedMesh.animate( ( frame * frameScale[kind] ) >> 10 );
			}
			else
			{
				frame = GameData.frameRanges[kind][20][0];
			}
			// Only the exact value 40 triggers the hand-off.
			if ( frameCounter != 40 ) return;

			exiting = false;
			state   = 20;
			frame   = GameData.frameRanges[kind][20][0];

			if ( game.knockedOut == 0 )
			{
				if ( GameState.phase == 1 )
				{
					if ( game.currentAction == 21 )
					{
						// The isGrounded flag makes the 20-point award and the jump and step calls
						// happen once per kind.
						if ( game.isGrounded[kind] == 0 )
						{
							game.isGrounded[kind] = 1;
							GameState.playerScores[kind] += 20;
							game.updateJump();
							game.applyStepOffset();
						}
						game.setState( 21 );
					}
					else
					{
						if ( !game.forwardSpeed )
						{
							game.setState( 77 );
							game.clearJump();
							game.startRecovery();
						}
						else
						{
							game.forwardSpeed = false;
							game.timerReset   = true;
							game.setState( 1 );
						}
					}
				}
				else
				{
					game.pendingWin = true;
					game.setState( 30 );
				}
			}
			else
			{
				game.setState( 9 );
				game.resetRound();
			}
			// Resetting the counter lets the next state 38 or strike sequence count from zero.
			frameCounter = 0;
			return;
		}

		// ── Standard update path ──────────────────────────────────────────
		if ( state != 38 && !exiting )
		{
			// Strict less-than, so the end frame itself is never animated here; updateState uses
			// <= instead.
			if ( frame < endFrame )
			{

				// State 2 uses a stretched timing instead of one frame per tick.
				if ( state == 2 )
				{
					skinnedMesh.animate( ( frame * frameScale[kind] ) >> 10 );
					stepFrameWithDelay();
					return;
				}

				skinnedMesh.animate( ( frame * frameScale[kind] ) >> 10 );
				frame++;
				return;
			}

			// State complete — clear slot flags for special states

			if ( ( state == 25 ) || ( state == 35 ) || ( state == 22 ) )
			{
				for ( int i = 0; i < GameData.enabledSlots.length; i++ ) {
					GameData.enabledSlots[i] = false;
				}
			}
			else if ( state <= 17 )
			{
				// enabledSlots is indexed by state, so states 0 to 17 clear only their own slot.
				GameData.enabledSlots[state] = false;
			}

			pauseCount = 0;

			// queueIndex is incremented before the read, so slot 0 is the state now finishing and
			// the next queued entry becomes current.
			if ( inputQueue[++queueIndex] != -1 )
			{
				state = inputQueue[queueIndex];
				frame = GameData.frameRanges[kind][state][0];
				return;
			}

			// Queue empty — reset
			for ( int i = 0; i < inputQueue.length; i++ ) {
				inputQueue[i] = -1;
			}
			queueIndex = 0;

			// After the queue runs out, state 2 returns straight to state 20; every other sequence
			// goes through the state 38 sequence above.
			if ( state == 2 )
			{
				state = 20;
				frame = GameData.frameRanges[kind][20][0];
			}
			else
			{
				state = 38;
				frame = GameData.frameRanges[kind][38][0];
			}
		}
	}

	// Frame advance; at the end, resets the input queue and goes to state 20 or 24.
	public final void updateDown( final int endFrame )
	{
		// State 24 never advances here: its frame is replayed as long as it stays within endFrame.
		if ( state != 24 )
		{
			if ( frame < endFrame )
			{
				skinnedMesh.animate( ( frame * frameScale[kind] ) >> 10 );
				frame++;
			}
			else
			{
				pauseCount = 0;
				// Clear all input
				for ( int i = 0; i < inputQueue.length; i++ ) {
					inputQueue[i] = -1;
				}
				queueIndex = 0;

				if ( ( state == 25 ) || ( state == 35 ) || ( state == 22 ) )
				{
					for ( int i = 0; i < GameData.enabledSlots.length; i++ ) {
						GameData.enabledSlots[i] = false;
					}
				}
				else if ( state <= 17 )
				{
					GameData.enabledSlots[state] = false;
				}

				// Health of exactly zero counts as down, so it leads to state 24.
				if ( health > 0 )
				{
					state = 20;
					frame = GameData.frameRanges[kind][state][0];
				}
				else
				{
					state = 24;
					frame = GameData.frameRanges[kind][24][0];
				}
			}
		}
		else if ( frame <= endFrame )
		{
			skinnedMesh.animate( ( frame * frameScale[kind] ) >> 10 );
		}
	}


	// Strike animation: frame advance, then after 50 ticks hands control back to the game.
	public final void updateStrike( final int endFrame )
	{
		// Unlike updateAnimation, the frame keeps advancing after the switch to state 20 while it
		// is below endFrame.
		if ( frame < endFrame )
		{
			skinnedMesh.animate( ( frame * frameScale[kind] ) >> 10 );
			frame++;
		}
		else
		{
			state = 20;
			frame = GameData.frameRanges[kind][20][0];
			skinnedMesh.animate( ( frame * frameScale[kind] ) >> 10 );
			exiting = true;
		}

		// Counts every call, including those after the switch to state 20, so the hand-off comes
		// 50 calls after the strike began.
		frameCounter++;

		if ( frameCounter == 50 )
		{

			exiting = false;
			state   = 20;
			frame   = GameData.frameRanges[kind][20][0];

			if ( game.knockedOut == 0 )
			{
				// A single combo hit sends state 21 when the opponent's type is 4 and state 14
				// otherwise, clearing the combo; longer combos send state 13 and keep their
				// counts.
				if ( ( game.comboCount == 1 ) && ( game.opponent.type == 4 ) )
				{
					game.setState( 21 );
					game.comboCount = 0;
					game.comboIndex = 0;
				}
				else if ( game.comboCount == 1 )
				{
					game.setState( 14 );
					game.comboCount = 0;
					game.comboIndex = 0;
				}
				else
				{
					game.setState( 13 );
				}
			}
			else
			{
				game.setState( 9 );
				game.resetRound();
			}
			frameCounter = 0;
		}
	}

// =============================================================================
//  BONE & TRANSFORM UTILITIES
// =============================================================================

	// Advances the state 2 frame, holding at a point to stretch it to the configured length.
	private void stepFrameWithDelay()
	{
		// Stretching applies only when the state 2 range (end minus start) is shorter than
		// rowSizesA[kind].
		if ( ( GameData.frameRanges[kind][2][1] - GameData.frameRanges[kind][2][0] ) < GameData.rowSizesA[kind] )
		{
			// Example: range 10 to 20, rowSizesA 15, basePoints 14. The frame advances 10 to 14 in
			// 4 ticks, holds for 15 - 10 = 5 ticks, then advances 14 to 20 in 6 ticks, for 15
			// ticks in all.
			if ( frame < GameData.basePoints[kind] )
			{
				frame++;
			}
			else if ( ( frame >= GameData.basePoints[kind] ) &&
					( holdCounter < ( ( GameData.rowSizesA[kind] + GameData.frameRanges[kind][2][0] ) - GameData.frameRanges[kind][2][1] ) ) )
			{
				holdCounter++;
			}
			else
			{
				frame++;
				if ( frame == GameData.frameRanges[kind][2][1] )
				{
					// Reaching the end frame clears the hold so the next pass through state 2
					// holds again.
					holdCounter = 0;
				}
			}
		}
		else
		{
			// A range at least rowSizesA long simply advances one frame per tick.
			if ( ( GameData.frameRanges[kind][2][1] - GameData.frameRanges[kind][2][0] ) >= GameData.rowSizesA[kind] )
			{
				frame++;
			}
		}
	}

	// Stores the world-space matrices of the current state's bone and of bone 4 into boneMatrices[].
	public final void updateBoneTransforms()
	{
		Group g;
		try {
            // Only states below 18 have a bone in tagTable; the state's bone index is looked up
            // there and the bone's transform is taken relative to game.world.
            if ( state < 18 )
			{
                g = bones[GameData.tagTable[kind][state]];
				g.getTransformTo( game.world, boneTransforms[GameData.tagTable[kind][state]] );
				boneTransforms[GameData.tagTable[kind][state]].get( boneMatrices[GameData.tagTable[kind][state]] );
			}
        }
        catch (Exception e)
        {
            // A failure for the state's bone is printed and ignored, so bone 4 below is still
            // updated.
            System.out.println( "aaaaaaaaaaaaaaaaaaaa" + e.toString());
        }
		// Bone 4 is outside the try, so an exception here reaches the caller.
		g = bones[4];
		g.getTransformTo( game.world, boneTransforms[4] );
		boneTransforms[4].get( boneMatrices[4] );
	}

// =============================================================================
//  GAME EVENT METHODS
// =============================================================================

	// Plays frames past the current one; when done, states 24 and 25 settle into state 24.
	public final void animateOffset( int endFrame )
	{
		// frame itself is not changed; the first call plays frame + 0. Example: frame 50 and
		// endFrame 53 play 50, 51 and 52, then the offset restarts.
		skinnedMesh.animate( ( ( frame + extraFrames ) * frameScale[kind] ) >> 10 );
		extraFrames++;
		if ( ( frame + extraFrames ) >= endFrame )
		{
			// States 24 and 25 end at the start of state 24; other states loop the offset from
			// frame again.
			if ( ( state == 25 ) || ( state == 24 ) )
			{
				state  = 24;
				frame  = GameData.frameRanges[kind][state][0];
				extraFrames = 0;
			}
			else
			{
				extraFrames = 0;
				return;
			}
		}
	}

	// Advances the current state's frame; at its end, drains the input queue and picks the next state.
	public final void updateState( final int endFrame )
	{

		// Inclusive bound, so the end frame is played before the state finishes.
		if ( frame <= endFrame )
		{
			try
			{
				skinnedMesh.animate( ( frame * frameScale[kind] ) >> 10 );

				if ( state == 18 )
				{
					// The frame freezes once it is at least two past the start while input 4 is
					// queued with gravity on, or input 6 with gravity off. Otherwise it advances
					// unless game.hitPending is set.
					if ( ( ( ( ( game.inputQueue[0] != 4 ) || !game.gravity )
							|| ( frame < ( GameData.frameRanges[kind][18][0] + 2 ) ) )
							&& ( ( game.inputQueue[0] != 6 ) || game.gravity
							|| ( frame < ( GameData.frameRanges[kind][18][0] + 2 ) ) ) ) )
					{
						if ( !game.hitPending )
						{
							frame++;
						}
					}
					else
					{
						return;
					}
				}
				else if ( state == 35 )
				{
					// Holds the sixth frame of state 35 for pauseCount ticks.
					if ( frame == ( GameData.frameRanges[kind][35][0] + 5 ) && ( pauseCount > 0 ) )
					{
						pauseCount--;
						return;
					}
					else if ( !game.hitPending )
					{
						frame++;
						// matrix[7] is the Y translation; while it is at least 0.1, the frame is
						// clamped two before the end, so state 35 cannot finish.
						if ( ( matrix[7] >= 0.1f ) && ( frame >= ( GameData.frameRanges[kind][35][1] - 2 ) ) )
						{
							frame = GameData.frameRanges[kind][35][1] - 2;
							return;
						}
					}
					else
					{
						return;
					}
				}
				else if ( ( state == 22 ) && ( recoverTimer > 0 ) )
				{
					// Bounces between start + 2 and start + 3 recoverTimer times. Example: a timer
					// of 3 gives three bounces before the frame moves on past start + 3.
					if ( frame == ( GameData.frameRanges[kind][22][0] + 3 ) )
					{
						recoverTimer--;
						frame = GameData.frameRanges[kind][22][0] + 2;
						return;
					}
					else if ( !game.hitPending )
					{
						frame++;
					}
					else
					{
						return;
					}
				}
				else if ( ( state == 33 ) && ( pauseCount > 0 ) )
				{
					// Holds four frames before the end of state 33 for pauseCount ticks.
					if ( frame == ( GameData.frameRanges[kind][33][1] - 4 ) )
					{
						pauseCount--;
						return;
					}
					else if ( !game.hitPending )
					{
						frame++;
					}
					else
					{
						return;
					}
				}
				else if ( state == 2 )
				{
					stepFrameWithDelay();
					return;
				}
				else if ( state == 24 )
				{
					// state 24 holds its frame
				}
				else if ( !game.hitPending )
				{
					frame++;
				}
				else
				{
					return;
				}
				return;
			}
			catch ( Exception e )
			{
				System.out.println( e.toString() + "  ssssssssttttttt" );
				return;
			}
		}

		// Reached end-of-state — drain input queue
		if ( health < 0 )
		{
			// Only strictly negative health restarts; zero falls through to the queue handling.
			startGame();
			return;
		}

		for ( int i = 0; i < GameData.enabledSlots.length; i++ ) {
			GameData.enabledSlots[i] = false;
		}

		// Special states also drop every queued action
		if ( ( state == 25 ) || ( state == 35 ) || ( state == 22 ) || ( state == 27 ) || ( state == 39 ) )
		{
			for ( int i = 0; i < GameData.enabledSlots.length; i++ ) {
				GameData.enabledSlots[i] = false;
			}

			for ( int i = 0; i < inputQueue.length; i++ ) {
				inputQueue[i] = -1;
			}

			for ( int i = 0; i < game.inputQueue.length; i++ ) {
				game.inputQueue[i] = -1;
			}
			queuedAction = -1;
		}
		else if ( state <= 18 )
		{
			for ( int i = 0; i < GameData.enabledSlots.length; i++ ) {
				GameData.enabledSlots[i] = false;
			}
		}

		try
		{
			// Reading past the last queue slot throws and lands in the catch below, which only
			// prints the queue.
			if ( inputQueue[++queueIndex] == -1 )
			{
				// Queue actually exhausted
				for ( int i = 0; i < inputQueue.length; i++ ) {
					inputQueue[i] = -1;
				}

				// Game states 2 and 26 allow follow-up chains; in any other game state the actor
				// returns to idle state 20.
				if ( ( game.state != 2 ) && ( game.state != 26 ) )
				{
					state = 20;
					frame = GameData.frameRanges[kind][state][0];
				}
				else
				{
					// State 39 is entered with phaseTimer 5 and replays until the count reaches 0,
					// five plays in all, then moves to state 26.
					if ( state == 34 )
					{
						state = 15;
					}
					else if ( ( state == 25 ) || ( state == 35 ) )
					{
						state      = 39;
						phaseTimer  = 5;
					}
					else if ( state == 39 && ( phaseTimer > 0 ) )
					{
						phaseTimer--;
						if ( phaseTimer == 0 )
						{
							state = 26;
						}
					}
					else if ( state == 26 )
					{
						handleFall();
					}
					else if ( ( state == 19 ) &&
							( ( game.lastAction == 52 ) || ( game.lastAction == 54 ) ) )
					{
						state = 19;
					}
					else
					{
						state = 20;
					}
					pauseCount = 0;

					if ( state == 26 )
					{
						frame = GameData.frameRanges[kind][state][0];
					}
					else if ( state == 15 )
					{
						frame = GameData.frameRanges[kind][state][0];
					}
					else if ( state == 19 )
					{
						// State 19 returns early, keeping the game's input queue and queuedAction
						// and skipping the health check below.
						frame      = GameData.frameRanges[kind][state][0];
						queueIndex = 0;
						return;
					}
					else
					{
						frame = GameData.frameRanges[kind][state][0];
					}
				}

				// A health of zero or less overrides any chosen state with state 24.
				if ( health <= 0 )
				{
					state = 24;
					frame = GameData.frameRanges[kind][state][0];
				}

				for ( int i = 0; i < game.inputQueue.length; i++ ) {
					game.inputQueue[i] = -1;
				}

				if ( queuedAction != -1 )
				{
					// A pending action is moved to the front of the game's queue as a byte once
					// the actor's own queue is empty.
					byte[] queue = game.inputQueue;
					queue[0]     = ( byte ) queuedAction;
					queuedAction = -1;
				}
				queueIndex = 0;

				if ( isAttacking )
				{
					isAttacking = false;
				}
			}
			else
			{
				state = inputQueue[queueIndex];
				frame = GameData.frameRanges[kind][state][0];
			}
		}
		catch ( Exception e1 )
		{

			for ( int i = 0; i < inputQueue.length; i++ )
			{
				System.out.println( "intActionList[" + i + "] = " + inputQueue[i] );
			}

			System.out.println( "intAction = " + state );
			System.out.println( "intPlayerFrame = " + frame );
			System.out.println( "aaaaaaaassssssssddddddd " + e1.toString() );
		}
	}

	// Fall end: back to state 20 when out of engage range, otherwise state 31 with a side flag set by position.
	private void handleFall()
	{

		// Squared range: a value above 400 means the distance is more than 20.
		if ( RaceMover.engageRangeSq > 400.0f )
		{
			state = 20;
			frame = GameData.frameRanges[kind][state][0];
		}
		else
		{
			game.forceLanded = true;
			state      = 31;
			frame      = GameData.frameRanges[kind][state][0];
			// Compares the X translation with the Z translation to pick which flag to set.
			if ( matrix[3] < matrix[11] )
			{
				isAirborne = true;
			}
			else
			{
				isBlocking = true;
			}
		}
	}

	// Set the recover timer from the level table for a given kind and level
	@Override
	public final void loadCount( int kind, int level )
	{
		// Sets the number of bounces that state 22 performs in updateState.
		recoverTimer = GameData.levelTable[kind][level];
	}

	// Loops the frame range of rangeTable[kind], stepping on odd ticks of the game counter.
	public final void playEnd()
	{
		try
		{
			if ( ( frame < rangeTable[kind][1] ) && ( frame >= rangeTable[kind][0] ) )
			{
				skinnedMesh.animate( ( frame * frameScale[kind] ) >> 10 );
				// Adds 1 only on odd game ticks, so the range plays at half speed. With the {217,
				// 219} rows, frames 217 and 218 play, then the frame resets.
				frame += game.tickCount & 1;
				return;
			}
			// A frame outside the range, or at its end, is reset without animating; the next call
			// plays it.
			frame = rangeTable[kind][0];
			return;
		}
		catch ( Exception e )
		{
			System.out.println( "playEnd error " + e.toString() );
			return;
		}
	}
}
