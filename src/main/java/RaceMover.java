/*
 * Moves two fighters each frame and keeps them apart and inside the arena, and also provides the
 * planar vector helpers and a text wrapper for drawing. updateFighters is the per-frame entry
 * point. It reads each fighter's state, flags and timers, moves the fighter through its own move
 * methods, and tests gaps with isInRange and isNear against the shared static engageRangeSq. When
 * a move would carry a fighter more than 60 units from the origin, the move is undone and
 * turnPairApart swings that fighter around the origin instead. turnPairApart then has scene turn
 * both fighters to face each other.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RaceMover {
	public SkinnedActor player;

	/**
	 * Used by steer as a turn target whenever the fighter passed in is not a SkinnedActor.
	 */
	public Opponent opponent;

	/**
	 * Only its phase is read; the stunned and grounded handling in updateFighters runs only while
	 * phase is 0.
	 */
	public GameState game;

	/**
	 * Used by turnPairApart to turn both fighters' transforms toward each other after one of them
	 * is rotated.
	 */
	public Scene3D scene;

	/**
	 * Squared distance tested by isNear and isInRange.
	 */
	public static float engageRangeSq = 0f;

	/**
	 * Radius per fighter kind, used by the range checks.
	 */
	public static final int[] radii = { 5, 5, 5, 5, 5 };

	/**
	 * Forward step per fighter kind for the closing move of state 34.
	 */
	public float[] boostLevels = {
			3,3.5f,2.8f,2.8f,3.2f,2.8f
	};
	
	public static int turnLimit = 2;

	public RaceMover(GameState g, SkinnedActor p, Opponent o, Scene3D r) {
		game = g;
		scene = r;
		player = p;
		opponent = o;
	}

	/**
	 * Cross product magnitude / product of lengths, i.e. the sine of the angle
	 * between two planar vectors.
	 */
	public static final float sinBetween(float ax, float ay, float bx, float by) {
		// The absolute value makes the result lie in 0..1 whichever side b is on. If either vector
		// has zero length, the float division 0/0 yields NaN.
		float cross = Math.abs(ax * by - bx * ay);
		return cross / (float) Math.sqrt((ax * ax + ay * ay) * (bx * bx + by * by));
	}

	/**
	 * Draws the first n characters of text wrapped to maxLength pixels; a '|'
	 * forces a line break.
	 */
	public static void drawWrappedText(Graphics g, String text, int n,
			int color, int maxLength, int x, int y) {
		// Wrapping branch: add one character at a time until the next one would exceed maxLength,
		// then draw that run as one line and continue from its end.
		int start = 0;
		g.setColor(color);
		int length = 0;
		int line = 0;
		Font f = g.getFont();
		// n must not exceed text.length(). start is the index of the first character not yet drawn
		// and line counts the lines drawn so far; each line sits line font heights below y.
		while (start != n) {
			if (f.substringWidth(text, start, n - start) > maxLength) {
				do {
					length++;
					// A '|' inside a run that is too long ends the line early at that marker.
					if (text.substring(start + length, start + length + 1).equals("|")) {
						start++;
						break;
					}
				} while (f.substringWidth(text, start, length + 1) <= maxLength);
				g.drawSubstring(text, start, length, x, y + line * f.getHeight(), 0);
				line++;
				start += length;
				length = 0;
				continue;
			}

			// Fitting branch: the rest fits on one line, so it is only split at '|' markers, which
			// are left out of the drawn text.
			if (f.substringWidth(text, start, n - start) <= maxLength) {
				while (start != n) {
					for (int k = 0; k < n - start; k++) {
						if (text.substring(start + k, start + k + 1).equals("|")) {
							g.drawSubstring(text, start, k, x, y + line
									* f.getHeight(), 0);
							line++;
							start = start + k + 1;
							// The scan starts again after the marker, for the next one.
							k = -1;
						}
					}
					// Whatever follows the last marker is drawn as the final line, and start = n
					// ends both loops.
					g.drawSubstring(text, start, n - start, x, y + line * f.getHeight(), 0);
					start = n;
				}
			}
		}
	}

	/**
	 * Squared distance between the matrix origins (entries 3 and 11), with
	 * each delta truncated to int.
	 */
	public static float distanceSquared(float[] a, float[] b) {
		// Each axis delta is truncated before squaring. For a[3]=3.7, b[3]=1.2, the delta 2.5
		// becomes 2 and contributes 4, not 6.25.
		return (int) (a[3] - b[3]) * (int) (a[3] - b[3]) + (int) (a[11] - b[11])
				* (int) (a[11] - b[11]);
	}

	/**
	 * Cross-product sign test of the turn a -> b -> c. Returns true if the
	 * three points form a counter-clockwise or collinear triplet.
	 */
	public static boolean isCounterClockwise(float[] a, float[] b, float[] c) {
		// Only entries 3 and 11 are read, so the test is planar. The >= makes three collinear
		// points count as counter-clockwise.
		return (c[11] - b[11]) * (b[3] - a[3]) - (c[3] - b[3]) * (b[11] - a[11]) >= 0;
	}

	/**
	 * Per-frame movement and collision resolution between the player and the
	 * opponent. Each stage is wrapped in its own try/catch that logs the stage
	 * number.
	 */
	public final void updateFighters(SkinnedActor lhs, Opponent rhs) {
		// Stage 0 runs jump updates, step offsets and the player's strafe. Because each stage has
		// its own catch, an exception aborts only the rest of that stage, and later stages still
		// run this frame.
		try {
			if (lhs.verticalSpeed != 0) {
				lhs.updateJump();
			}
			if (rhs.verticalSpeed != 0) {
				rhs.updateJump();
			}
			// The step offset applies only while the state is below 18 and the frame has not
			// passed the first entry of that state's segmentTable row, and only if the pair is
			// still apart by the dis-0 gap.
			if (lhs.state < 18 && lhs.frame <= GameData.segmentTable[lhs.kind][lhs.state][0]) {
				if (isInRange(lhs, rhs, 0)) {
					lhs.applyStepOffset();
				}
			}
			if (rhs.state < 18 && rhs.frame <= GameData.segmentTable[rhs.kind][rhs.state][0]) {
				if (isInRange(lhs, rhs, 0)) {
					rhs.applyStepOffset();
				}
			}
			if (lhs.isAirborne) {
				// Airborne strafes left and blocking strafes right, 3 units per frame, for
				// GameData.slotCount frames counted by jumpTimer. The timer and flag are then
				// cleared, so the two never run together.
				if (lhs.jumpTimer < GameData.slotCount) {
					lhs.strafeLeft(3f);
					lhs.jumpTimer++;
				} else {
					lhs.jumpTimer = 0;
					lhs.isAirborne = false;
				}
			} else if (lhs.isBlocking) {
				if (lhs.jumpTimer < GameData.slotCount) {
					lhs.strafeRight(3f);
					lhs.jumpTimer++;
				} else {
					lhs.jumpTimer = 0;
					lhs.isBlocking = false;
				}
			}
		} catch (Exception e) {
			System.out.println("0 move error" + e.toString());
		}
		try {
			if (rhs.isAirborne) {
				if (rhs.jumpTimer < GameData.slotCount) {
					rhs.strafeLeft(3f);
					rhs.jumpTimer++;
				} else {
					rhs.jumpTimer = 0;
					rhs.isAirborne = false;
				}
			} else if (rhs.isBlocking) {
				if (rhs.jumpTimer < GameData.slotCount) {
					rhs.strafeRight(3f);
					rhs.jumpTimer++;
				} else {
					rhs.jumpTimer = 0;
					rhs.isBlocking = false;
				}
			}
			// A stunned opponent creeps forward only while the gap exceeds the dis-0 range, but
			// its timer counts down either way. A grounded opponent backs off 1 unit per frame.
			if (game.phase == 0) {
				if (rhs.isStunned) {
					if (isInRange(lhs, rhs, 0)) {
						rhs.moveForward(1);

						rhs.timer--;
						if (rhs.timer <= 0) {
							rhs.isStunned = false;
						}
					} else {
						rhs.timer--;
						if (rhs.timer <= 0) {
							rhs.isStunned = false;
						}
					}
				} else if (rhs.isGrounded) {
					rhs.moveBackward(1);
					// At the arena edge the backward step is cancelled and the opponent circles
					// around the origin instead, keeping it within 60 units.
					if (isFarFromCenter(rhs)) {
						rhs.moveBackward(-1);
						turnPairApart(rhs, lhs, 0.008726535f, 0.9999619f);
					}
					rhs.timer--;
					if (rhs.timer <= 0) {
						rhs.isGrounded = false;
					}
				}
			}
		} catch (Exception e) {
			System.out.println("1 move error" + e.toString());
		}
		try {
			// The closing step is tiered by gap, with the widest gap tested first. With every
			// radius 5, kind 0 tests squared thresholds of 196, 169 and 144. If engageRangeSq is
			// 150, only the last passes, giving moveForward(1). Other kinds use 144, 121 and 100.
			if (lhs.state == 34) {
				if (lhs.kind == 0) {
					if (isInRange(lhs, rhs, 5)) {
						lhs.moveForward(boostLevels[0]);
					} else if (isInRange(lhs, rhs, 4)) {
						lhs.moveForward(2);
					} else if (isInRange(lhs, rhs, 3)) {
						lhs.moveForward(1);
					}
				} else {
					if (isInRange(lhs, rhs, 3)) {
						lhs.moveForward(boostLevels[lhs.kind]);
					} else if (isInRange(lhs, rhs, 2)) {
						lhs.moveForward(2);
					} else if (isInRange(lhs, rhs, 1)) {
						lhs.moveForward(1);
					}
				}
			}
			if (lhs.state == 15) {
				if (lhs.kind == 0) {
					if (isInRange(lhs, rhs, 5)) {
						lhs.moveForward(2);
					} else if (isInRange(lhs, rhs, 4)) {
						lhs.moveForward(1);
					}
				} else {
					if (isInRange(lhs, rhs, 2)) {
						lhs.moveForward(3);
					} else if (isInRange(lhs, rhs, 1)) {
						lhs.moveForward(2);
					}
				}
			}
			if (rhs.state == 34) {
				if (rhs.kind == 0) {
					if (isInRange(lhs, rhs, 5)) {
						rhs.moveForward(boostLevels[0]);
					} else if (isInRange(lhs, rhs, 4)) {
						rhs.moveForward(2);
					} else if (isInRange(lhs, rhs, 3)) {
						rhs.moveForward(1);
					}
				} else {
					if (isInRange(lhs, rhs, 3)) {
						rhs.moveForward(boostLevels[rhs.kind]);
					} else if (isInRange(lhs, rhs, 2)) {
						rhs.moveForward(2);
					} else if (isInRange(lhs, rhs, 1)) {
						rhs.moveForward(1);
					}
				}
			}
			if (rhs.state == 15) {
				if (rhs.kind == 0) {
					if (isInRange(lhs, rhs, 5)) {
						rhs.moveForward(2);
					} else if (isInRange(lhs, rhs, 4)) {
						rhs.moveForward(1);
					}
				} else {
					if (isInRange(lhs, rhs, 2)) {
						rhs.moveForward(2);
					} else if (isInRange(lhs, rhs, 1)) {
						rhs.moveForward(1);
					}
				}
			}
			// Backs off 2 units and keeps the step only if still inside the arena and near
			// (engageRangeSq below 48², 2304). If not near, the step is undone with no turn. If
			// near but outside, it is undone and the fighter circles instead.
			if (rhs.state == 29) {
				rhs.moveBackward(2);
				if (!isFarFromCenter(rhs) && isNear(2)) {

				} else if (!isNear(2)) {
					rhs.moveBackward(-2);
				} else {
					rhs.moveBackward(-2);
					turnPairApart(rhs, lhs, 0.034899496f, 0.99939084f);
				}
			}
			if (lhs.state == 29) {
				lhs.moveBackward(2);
				if (!isFarFromCenter(lhs) && isNear(2)) {

				} else if (!isNear(2)) {
					lhs.moveBackward(-2);
				} else {
					lhs.moveBackward(-2);
					turnPairApart(lhs, rhs, 0.034899496f, 0.99939084f);
				}
			}
			// Dodging and locking each last GameData.rowSizesA or rowSizesC frames for the kind,
			// counted by comboCount. Dodging takes precedence if both flags are set.
			if (rhs.isDodging) {
				if (isInRange(lhs, rhs, 0)) {
					rhs.moveForward(2);
				}
				rhs.comboCount++;
				if (rhs.comboCount == GameData.rowSizesA[rhs.kind]) {
					rhs.comboCount = 0;
					rhs.isDodging = false;
				}
			} else if (rhs.isLocked) {
				rhs.moveBackward(2);
				if (!isFarFromCenter(rhs) && isNear(2)) {

				} else if (!isNear(2)) {
					rhs.moveBackward(-2);
				} else {
					rhs.moveBackward(-2);
					turnPairApart(rhs, lhs, 0.034899496f, 0.99939084f);

				}
				rhs.comboCount++;
				if (rhs.comboCount == GameData.rowSizesC[rhs.kind]) {

					rhs.comboCount = 0;
					rhs.isLocked = false;
				}
			}
			if (lhs.isDodging) {
				if (isInRange(lhs, rhs, 1)) {
					lhs.moveForward(2);
				}
				lhs.comboCount++;
				if (lhs.comboCount == GameData.rowSizesA[lhs.kind]) {
					lhs.comboCount = 0;
					lhs.isDodging = false;
				}
			} else if (lhs.isLocked) {
				lhs.moveBackward(2);
				if (!isFarFromCenter(lhs) && isNear(2)) {
				} else if (!isNear(2)) {
					lhs.moveBackward(-2);
				} else {
					lhs.moveBackward(-2);
					turnPairApart(lhs, rhs, 0.034899496f, 0.99939084f);
				}

				lhs.comboCount++;
				if (lhs.comboCount == GameData.rowSizesC[lhs.kind]) {

					lhs.comboCount = 0;
					lhs.isLocked = false;
				}
			}
			// Leaving states 2 and 33 cancels any dodge or lock and resets comboCount, so neither
			// outlasts its state.
			if (lhs.state != 2 && lhs.state != 33) {
				lhs.comboCount = 0;
				lhs.isLocked = false;
				lhs.isDodging = false;
			}
			if (rhs.state != 2 && rhs.state != 33) {
				rhs.comboCount = 0;
				rhs.isLocked = false;
				rhs.isDodging = false;
			}
		} catch (Exception e) {
			System.out.println("2 move error" + e.toString());

		}
		try {
			// The charge pushes back by forwardSpeed, and at the arena edge it is converted into a
			// turn. Larger speed bands use larger sin/cos pairs, so the fighter circles further.
			// Speeds above 8 get no turn. The opponent's charge is handled only in frames when the
			// player is not charging.
			if (lhs.isCharging) {
				lhs.moveBackward(lhs.forwardSpeed);
				if (isFarFromCenter(lhs)) {
					lhs.moveBackward(-lhs.forwardSpeed);
					if (lhs.forwardSpeed <= 0.5f) {
						turnPairApart(lhs, rhs, 0.008726535f, 0.9999619f);
					} else if (lhs.forwardSpeed <= 1.1f) {
						turnPairApart(lhs, rhs, 0.017452406f, 0.9998477f);
					} else if (lhs.forwardSpeed <= 2) {
						turnPairApart(lhs, rhs, 0.034899496f, 0.99939084f);
					} else if (lhs.forwardSpeed <= 3) {
						turnPairApart(lhs, rhs, 0.052335955f, 0.9986295f);
					} else if (lhs.forwardSpeed <= 4) {
						turnPairApart(lhs, rhs, 0.06975647f, 0.9975641f);
					} else if (lhs.forwardSpeed <= 5) {
						turnPairApart(lhs, rhs, 0.087155744f, 0.9961947f);
					} else if (lhs.forwardSpeed <= 6) {
						turnPairApart(lhs, rhs, 0.104528464f, 0.9945219f);
					} else if (lhs.forwardSpeed <= 7) {
						turnPairApart(lhs, rhs, 0.12186934f, 0.99254614f);
					} else if (lhs.forwardSpeed <= 8) {
						turnPairApart(lhs, rhs, 0.1391731f, 0.99026805f);
					}
				}
				// Charging ends once the fighter leaves state 35.
				if (lhs.state != 35) {
					lhs.isCharging = false;
				}
				if (lhs.frame == GameData.frameRanges[lhs.kind][35][1]) {

				}

			} else {
				if (rhs.isCharging) {
					rhs.moveBackward(rhs.forwardSpeed);
					if (isFarFromCenter(rhs)) {
						rhs.moveBackward(-rhs.forwardSpeed);
						if (rhs.forwardSpeed <= 0.5f) {
							turnPairApart(rhs, lhs, 0.008726535f, 0.9999619f);
						} else if (rhs.forwardSpeed <= 1.1f) {
							turnPairApart(rhs, lhs, 0.017452406f, 0.9998477f);
						} else if (rhs.forwardSpeed <= 2) {
							turnPairApart(rhs, lhs, 0.034899496f, 0.99939084f);
						} else if (rhs.forwardSpeed <= 3) {
							turnPairApart(rhs, lhs, 0.052335955f, 0.9986295f);
						} else if (rhs.forwardSpeed <= 4) {
							turnPairApart(rhs, lhs, 0.06975647f, 0.9975641f);
						} else if (rhs.forwardSpeed <= 5) {
							turnPairApart(rhs, lhs, 0.087155744f, 0.9961947f);
						} else if (rhs.forwardSpeed <= 6) {
							turnPairApart(rhs, lhs, 0.104528464f, 0.9945219f);
						} else if (rhs.forwardSpeed <= 7) {
							turnPairApart(rhs, lhs, 0.12186934f, 0.99254614f);
						} else if (rhs.forwardSpeed <= 8) {
							turnPairApart(rhs, lhs, 0.1391731f, 0.99026805f);
						}
					}
					if (rhs.state != 35) {
						rhs.isCharging = false;
					}
				}
			}

		} catch (Exception e) {
			System.out.println("3 move error" + e.toString());

		}
	}

	public final static boolean isNear(int dis) {

		// engageRangeSq starts at 0 and is only read in this class, so until it is set both range
		// checks see a zero gap.
		if (engageRangeSq < (50 - dis) * (50 - dis)) {
			return true;
		}
		return false;

	}

	private static boolean isInRange(SkinnedActor lhs, Opponent rhs,
			int dis) {
		try {
			// Returns true when the gap is larger than the combined radii plus dis minus 1, all
			// squared. A kind beyond the radii table throws, which is printed and counted as
			// false.
			return engageRangeSq > (radii[lhs.kind] + radii[rhs.kind] + dis - 1)
					* (radii[lhs.kind] + radii[rhs.kind] + dis - 1);
		} catch (Exception e) {
			System.out.println(e.toString());

		}
		return false;
	}

	public static final float square(float v) {
		return v * v;
	}

	public final static float dotProduct(float bx, float by, float bz,
			float fx, float fy, float fz) {
		return bx * fx + by * fy + bz * fz;
	}

	public final static float vectorLength(float x, float y, float z) {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public static final float[] rotateDirection(float ax, float ay, float bx,
			float by, float sin, float cos) {
		// The result is the unit direction from (bx,by) to (ax,ay) turned by the given sin/cos.
		// Equal points give a zero distance and NaN components.
		float[] returnVal = new float[2];
		float dis = (float) Math.sqrt((ax - bx) * (ax - bx) + (ay - by)
				* (ay - by));

		float dirX = (ax - bx) / dis;
		float dirY = (ay - by) / dis;
		returnVal[0] = dirX * cos - dirY * sin;
		returnVal[1] = dirX * sin + dirY * cos;
		return returnVal;
	}

	public static final void rotatePoint(float[] a, float ax, float ay,
			float sin, float cos) {
		// Rotates the position in entries 3 and 11 about (ax,ay). With sin=1 and cos=0, the point
		// (1,0) about the origin becomes (0,-1), the opposite turn to rotateDirection for the same
		// sign.
		float dx = a[3] - ax;
		float dy = a[11] - ay;
		float xnew = dx * cos + dy * sin;
		float ynew = dy * cos - dx * sin;
		a[3] = ax + xnew;
		a[11] = ay + ynew;

	}

	/**
	 * Sign test of the cross product of a's position and the step from a to
	 * b; true for a clockwise or collinear turn about the origin.
	 */
	private static boolean isClockwise(float[] a, float[] b) {
		// Both points are taken relative to the arena origin, which fixes the sign of sin that
		// turnPairApart uses.
		return (b[11] - a[11]) * (a[3] - 0) - (b[3] - a[3]) * (a[11] - 0) <= 0;
	}

	/**
	 * Returns true if a fighter's position lies more than 60 units from the
	 * arena origin (squared against 3600).
	 */
	public final static boolean isFarFromCenter(Player2 p) {
		return p.matrix[3] * p.matrix[3] + p.matrix[11] * p.matrix[11] > 3600;
	}

	public final void turnPairApart(Player2 lhs, Player2 rhs, float sin,
			float cos) {
		// The sign of the angle is picked from which side of lhs the rival lies as seen from the
		// origin, so lhs always swings the same way relative to rhs.
		if (isClockwise(lhs.matrix, rhs.matrix)) {
			rotatePoint(lhs.matrix, 0, 0, -sin, cos);
		} else {
			rotatePoint(lhs.matrix, 0, 0, sin, cos);
		}

		// Both orientations are refreshed, because moving lhs changes the bearing each fighter
		// needs to face the other.
		scene.setOrientation(lhs.matrix, rhs.matrix, 0, 1, 0, lhs.transform);
		scene.setOrientation(rhs.matrix, lhs.matrix, 0, 1, 0, rhs.transform);
	}

	public final void steer(Player2 lhs, float moveValue) {
		// Unlike updateFighters, the step is kept even if it ends outside the arena, and a turn is
		// added on top. The step is skipped while in state 35 or already outside.
		if (!isFarFromCenter(lhs) && lhs.state != 35) {
			lhs.moveBackward(moveValue);
		}
		if (!isFarFromCenter(lhs)) {

		} else {
			// The turn always uses the stored player and opponent, ordered by whether lhs is a
			// SkinnedActor, rather than by the passed fighter itself. A moveValue of 2 or more
			// gives the larger angle.
			if (moveValue < 2) {
				if (lhs instanceof SkinnedActor) {
					turnPairApart(player, opponent, 0.017452406f, 0.9998477f);

				} else {
					turnPairApart(opponent, player, 0.017452406f, 0.9998477f);

				}
			} else if (moveValue >= 2) {
				if (lhs instanceof SkinnedActor) {
					turnPairApart(player, opponent, 0.034899496f, 0.99939084f);

				} else {
					turnPairApart(opponent, player, 0.034899496f, 0.99939084f);
				}

			} else {
				if (lhs instanceof SkinnedActor) {
					turnPairApart(player, opponent, 0.087155744f, 0.9961947f);

				} else {
					turnPairApart(opponent, player, 0.087155744f, 0.9961947f);

				}
			}
		}
	}
}
