/*
 * Stores game cutscene scripts as packed 32-bit event words and plays them one frame at a time.
 * loadScripts decodes every script from a stream, and addEvent fills one extra single-event slot.
 * startScript prepares a script by resolving map actors, counting spawns and loading dialog texts.
 * runFrame is then called each frame until it returns true. Events run in blocks that end at
 * break-point events, and a block must finish before the next starts. All playback state is
 * static, so only one script runs at a time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScriptEvent {
	/**
	 * Event type codes, compared against bits 27 to 30 of the encoded word.
	 */
	private static final int SHOW_ACTOR = 0;
	private static final int MOVE_SCREEN = 1;
	private static final int SHOW_DIALOG = 2;
	private static final int DROP_OBJECT = 3;
	private static final int ADD_ACTOR = 4;
	private static final int SET_FACE = 5;
	private static final int SET_STATE = 6;
	private static final int SET_CARRYING = 7;
	private static final int CHOICE = 8;
	private static final int BREAK_POINT = 9;
	private static final int CHANGE_LEVEL = 10;
	private static final int WAIT = 11;
	private static final int BUG_POSE = 12;

	public final byte eventType;
	public final boolean breakPoint;
	/**
	 * Kept so decode can rebuild every field when a script is started again after a run has
	 * consumed or rewritten them.
	 */
	private final int encoded;
	/**
	 * True when bit 26 is clear; objectId then names a map object, and after startScript an index
	 * into existingObjects, otherwise an index into spawnedObjects.
	 */
	public boolean existing = false;
	public byte objectId;
	public short dialogIndex;
	public byte objectType, objectCategory;
	/**
	 * For movement events this is the remaining distance in pixels times 256, reduced as the move
	 * runs; for DROP_OBJECT it is a cell column shifted by startScript's delta.
	 */
	public int positionX;
	public int positionY;
	public byte faceIndex;
	public byte lookingDir;
	public byte animationType; //stateValue or variousValue
	public short waitTime;
	/**
	 * Marks an event finished for the current run; only decode clears it.
	 */
	public boolean done = false;
	/**
	 * Set by startScript so the next start re-decodes this event before rewriting it again.
	 */
	public boolean needsUpdate = false;
	/**
	 * Per-frame flags, one per actor slot, so each actor is driven by at most one SHOW_ACTOR event
	 * per frame.
	 */
	private static boolean[] existingDone;
	private static Moveable[] existingObjects;
	private static boolean[] spawnedDone;
	private static GameObject[] spawnedObjects;

	/**
	 * Row of scripts being played, or -1 when none is active.
	 */
	public static int activeScript = -1;
	/**
	 * Inclusive range of the current block. firstIndex is -1 until the first frame of a run has
	 * merged the object lists.
	 */
	private static int firstIndex, lastIndex;
	public static ScriptText[][] loadedScripts;
	/**
	 * Dialog indices of the active script, sorted ascending and possibly with repeats.
	 */
	private static Vector dialogIndices;
	public static byte nextState;
	public static int frameCount;
	/**
	 * Dialog progress: -2 not set up, 0 or more while counting up, -1 once fire has been pressed
	 * and input is read.
	 */
	public static int phase;
	public static byte currentFace;
	public static short dialogSlot;
	public static boolean lastResult;
	public static byte scriptCount;
	/**
	 * Has scriptCount + 1 rows; the last row holds the one event written by addEvent.
	 */
	public static ScriptEvent[][] scripts;

	/**
	 * Bit 31 is the break-point flag and bits 27 to 30 the event type; the remaining bits are read
	 * by decode.
	 */
	private ScriptEvent( int encoded) {
		System.out.println("creating script event from "+encoded);
		this.encoded = encoded;
		breakPoint = (encoded >> 31 & 1) == 1;
		System.out.println("\tisBreakPoint: "+breakPoint);
		eventType = (byte) (encoded >> 27 & 0xf);
		System.out.println("\teventType: "+eventType);
		decode();
	}

	/**
	 * Sets fields from the saved word according to the type. Fields the type does not use keep
	 * their earlier values.
	 */
	private void decode() {
		needsUpdate = false;
		done = false;

		switch( eventType) {
		case SHOW_ACTOR:
			// SHOW_ACTOR falls through so the actor's walk distance is read by the same code as
			// MOVE_SCREEN.
			objectId = (byte) (encoded >> 18 & 0xff);
			existing = (encoded >> 26 & 1) != 1;
		case MOVE_SCREEN:
			// bit 8 selects the axis, the low byte holds the distance in tiles
			// (stored as a fixed point number)
			boolean vertical = (encoded >> 8 & 1) == 1;
			// The low byte is signed, so 0xFE gives -2 tiles and positionX or positionY becomes -2
			// * tileSize * 256.
			byte distance = (byte) (encoded & 0xff);
			if( vertical)
				positionY = (distance * Projection.tileSize) << 8;
			else
				positionX = (distance * Projection.tileSize) << 8;
			break;

		case SHOW_DIALOG:
			// Bits 11 to 26 hold the dialog index; the low byte is the face.
			dialogIndex = (short) (encoded >> 11 & 0xffff);
			faceIndex = (byte) (encoded & 0xff);
			if( GameData.gameMode == 0 && faceIndex == 5) // face 5 is replaced by face 2 in play mode 0
				faceIndex = 2;
			break;

		case DROP_OBJECT:
			objectType = (byte) (encoded >> 19 & 0xff);
			objectCategory = (byte) (encoded >> 11 & 0xff);
			// Low byte is a signed column and bits 8 to 10 a row from 0 to 7.
			positionX = (byte) (encoded & 0xff);
			positionY = (byte) (encoded >> 8 & 7);
			break;

		case ADD_ACTOR:
			objectId = (byte) (encoded >> 18 & 0xff);
			existing = (encoded >> 26 & 1) != 1;
			break;

		case SET_FACE:
			objectId = (byte) (encoded >> 18 & 0xff);
			existing = (encoded >> 26 & 1) != 1;
			// Bit 0 set faces right (1), clear faces left (-1).
			lookingDir = (byte) ((encoded & 1) == 1 ? 1 : -1);
			break;

		case SET_STATE:
		case SET_CARRYING:
		case BUG_POSE:
			objectId = (byte) (encoded >> 18 & 0xff);
			existing = (encoded >> 26 & 1) != 1;
		// The three actor types fall through so that, like CHOICE, they also take their value from
		// the low byte.
		case CHOICE:
			animationType = (byte) (encoded & 0xff);
			break;

		case CHANGE_LEVEL:
			animationType = (byte) (encoded & 0xff);
			// Only value 0 carries an actor, the one to focus on; other values act on the player.
			if( animationType == 0) {
				objectId = (byte) (encoded >> 18 & 0xff);
				existing = (encoded >> 26 & 1) != 1;
			}
			break;

		case WAIT:
			// Stored as a short, so low halves of 0x8000 or more become negative and end on the
			// first frame.
			waitTime = (short) (encoded & 0xffff);
			break;
		}

		System.out.println("\tobject ID: "+objectId+" ("+existing+")");
		System.out.println("\tdialogIndex: "+dialogIndex+", faceIndex: "+faceIndex);
		System.out.println("\tobjectCategory: "+objectCategory+", objectType: "+objectType);
		System.out.println("\tposition: "+positionX+", "+positionY);
		System.out.println("\tlookingDir: "+lookingDir);
		System.out.println("\twaitTime: "+waitTime);
		System.out.println("\tanimationType: "+animationType);
	}

	/**
	 * Prepares script scriptIndex, which must be loaded. It maps map actors to local slots, sizes
	 * the spawn table, sorts the dialog indices, loads their texts and sets nextState to 5. delta
	 * is added to every drop column.
	 */
	public static void startScript( int scriptIndex, int delta) {
		Vector objects = new Vector();
		int spawnCount = 0;

		lastResult = false;
		firstIndex = -1;
		lastIndex = -1;
		dialogIndices = new Vector();

		for( int idx = 0; idx < scripts[scriptIndex].length; ++idx) {
			ScriptEvent event;

			// Events flagged by an earlier start had their objectId and distances changed, so they
			// are rebuilt from the saved word first.
			if( (event = scripts[scriptIndex][idx]).needsUpdate)
				event.decode();

			// the first break point ends the first block
			if( event.breakPoint && lastIndex == -1)
				lastIndex = idx;

			if( event.eventType == DROP_OBJECT) { // spawned objects are shifted by delta and counted
				// Every DROP_OBJECT gets one spawn slot, so the table sized below always has room
				// for each drop.
				scripts[scriptIndex][idx].positionX += delta;
				++spawnCount;
			} else if( event.existing) {
				// otherwise, the actor is already associated with a
				// map object, whose id is given -- replace it with the
				// index in the local list of existing objects
				Moveable mover = GameData.getMovingObject( scripts[scriptIndex][idx].objectId);

				// collect each object only once
				if( !objects.contains( mover))
					objects.addElement( mover);

				scripts[scriptIndex][idx].objectId = (byte) objects.indexOf( mover);
			}

			if( event.eventType == SHOW_DIALOG) // had dialog
			{
				Short shortObj = new Short( event.dialogIndex);
				byte insertAt;

				// keep the dialog indices sorted
				for( insertAt = 0; insertAt < dialogIndices.size(); ++insertAt) {
					// The index is inserted before the first larger entry. With [3, 7], inserting
					// 5 stops at slot 1, giving [3, 5, 7]; an equal value goes after its copies.
					Short other = (Short) dialogIndices.elementAt( insertAt);

					if( shortObj.shortValue() < other.shortValue())
						break;
				}

				dialogIndices.insertElementAt( shortObj, insertAt);
			}

			// Set last, after the rewrite above, so the rewritten objectId is never decoded again
			// in this run.
			event.needsUpdate = true;
		}

		// spawn count is now equal to "drop" object count
		spawnedObjects = new GameObject[spawnCount];
		// Done-flag arrays match the object arrays one to one.
		spawnedDone = new boolean[spawnCount];
		existingObjects = new Moveable[objects.size()];
		existingDone = new boolean[objects.size()];

		for( int idx = 0; idx < objects.size(); ++idx) {
			existingObjects[idx] = (Moveable) objects.elementAt( idx);
			System.out.println("existing moveables "+idx+": "+existingObjects[idx]);
		}

		ScriptEvent.activeScript = scriptIndex;
		resetState();
		String[] names;
		// One text is loaded per sorted dialog index, so a SHOW_DIALOG's position in dialogIndices
		// is its row in loadedScripts.
		loadedScripts = new ScriptText[(names = GameData.toNameArray( dialogIndices)).length][];

		int levelIndex = GameData.getLevelIndex();
		ScriptText.setState( (byte) 1);

		for( int idx = 0; idx < names.length; ++idx)
			loadedScripts[idx] = ScriptText.load( names[idx], levelIndex);

		nextState = 5;
	}

	/**
	 * Clears the dialog and choice state between blocks and at the end of a run.
	 */
	private static final void resetState() {
		frameCount = 0;
		phase = -2;
		currentFace = -1;
		dialogSlot = -1;
		GameData.pendingAction = 0;
	}
	
	/**
	 * Runs one frame of the active script and returns true once it has ended. The Bullet lock flags
	 * are cleared while the frame runs and set again before return.
	 */
	public static boolean runFrame(int delta) {
		boolean finished = false;
		ScriptEvent event;
		int size, allDone;

		Bullet.inputLocked = false;
		Bullet.cameraLocked = false;
		Bullet.updatePaused = false;
		
		// With no active script, the frame only cleans up and reports the script as finished.
		if( activeScript != -1) {
			allDone = 1;

			// clear the per-frame handled flags
			for( int idx = 0; idx < spawnedDone.length; ++idx)
				spawnedDone[idx] = false;

			for( int idx = 0; existingDone.length > idx; ++idx)
				existingDone[idx] = false;

			if( firstIndex == -1) { // first frame: merge the active objects into the script object list
				for( int idx = 0; idx < GameData.activeObjects.size(); ++idx) {
					Object o = GameData.activeObjects.elementAt( idx);

					if( !GameData.objectLists[0].contains( o))
						GameData.objectLists[0].addElement( o);
				}

				for( int idx = 0; idx < existingObjects.length; ++idx) {
					if( !GameData.objectLists[0].contains( existingObjects[idx]))
						GameData.objectLists[0].addElement( existingObjects[idx]);
				}

				// The old active list is emptied and replaced by the script list, so scripted
				// objects and previously active ones are ticked together below.
				GameData.activeObjects.removeAllElements();
				GameData.activeObjects = GameData.objectLists[0];
				firstIndex = 1;

				// Normally the first block, event 0, is skipped and play begins at event 1. Event
				// 0 runs only when coming from the start level, or for the addEvent script.
				if( GameData.currentLevel.prevIndex == Projection.startLevelIndex || activeScript == scriptCount)
					lastIndex = firstIndex = 0;
			}
			
			// Runs every unfinished event of the current block. Any event still not done keeps
			// allDone at 0.
			for( int gIdx = firstIndex; gIdx <= lastIndex; ++gIdx) {
				if( !(event = scripts[activeScript][gIdx]).done) {
					switch( event.eventType) {
					case SHOW_ACTOR:
						Moveable mover;
						
						if( event.existing) {
							mover = existingObjects[event.objectId];
							
							// A second move for an actor already driven this frame waits, and
							// keeps the block open.
							if( existingDone[event.objectId])
								break;
							
							existingDone[event.objectId] = true;
						} else {
							mover = (Moveable) spawnedObjects[event.objectId];
							
							if( spawnedDone[event.objectId])
								break;
							
							spawnedDone[event.objectId] = true;
						}
						
						// A nonzero positionX selects a horizontal walk. Otherwise the walk is
						// vertical, and a zero distance ends after one update, snapped back to the
						// start.
						if( event.positionX != 0) {
							((Bullet) mover).commandMove(event.positionX < 0 ? -1 : 1, false);
							int startX = mover.pixelX;
							
							mover.update( delta);
							int moved;
						
							// Overshoot is pulled back. With 512 left and 600 moved, pixelX drops
							// by 88, so the actor stops exactly on target and the event ends.
							if(Math.abs( moved =  mover.pixelX - startX) >= Math.abs(event.positionX)) {
								mover.pixelX -= moved - event.positionX;
								
								moved = event.positionX;
								event.positionX = 0;
								event.done = true;
							} 
							
							event.positionX -= moved;
						} else {
							((Bullet) mover).tryStartMove(event.positionY < 0 ? -1 : 1, false);
							int startY = mover.pixelY;
							
							mover.update( delta);
							int moved;
							
							if( Math.abs( moved = mover.pixelY - startY) >= Math.abs(event.positionY)) {
								mover.pixelY -= moved - event.positionY;
								
								moved = event.positionX;
								event.positionY = 0;
								event.done = true;
							}
							
							event.positionY -= moved;
						}
						break;
					case MOVE_SCREEN:
						// grab the max scroll amount
						int moved = (delta * Moveable.SPEEDS[0]) >> 10;
						
						// Only positionX is read, so an event with positionX at zero ends in its
						// first frame without scrolling.
						if( event.positionX < 0)
							moved = -moved;
						
						// For example, with delta * SPEEDS[0] of 20480 the step is 20. With only
						// 12 left, the step becomes 12 and the scroll ends.
						if( Math.abs( moved) >= Math.abs( event.positionX)) {
							moved = event.positionX;
							event.done = true;
						}
						
						event.positionX -= moved;
						GameData.scrollDelta = GameData.scrollDelta + moved;
						break;
					case SHOW_DIALOG:
						// setup the show dialog internal data
						// from the dialog index and faceIndex values
						if( phase == -2) {
							currentFace = event.faceIndex;
							dialogSlot = (short) dialogIndices.indexOf( new Short( event.dialogIndex));
							phase = 0;
							frameCount = 0;
						} else if( phase == -1) {
							// After fire, down raises frameCount and up lowers it but never below
							// 0. A further fire ends the dialog.
							if( (GameData.pressedKeys & GameData.downMaskRotated) != 0)
								frameCount++;

							if( (GameData.pressedKeys & GameData.upMaskRotated) != 0)
								frameCount = Math.max( 0, --frameCount);

							if( (GameData.pressedKeys & GameData.FIRE) != 0)
								event.done = true;
						} else if( phase >= 0) {
							// While counting up, phase grows by 75 per time unit of delta until
							// fire is pressed.
							phase += 75 * delta;

							if( (GameData.pressedKeys & GameData.FIRE) != 0)
								phase = -1;
						}
						break;

					case DROP_OBJECT:
						GameObject effect;
						
						// Category 5 builds a Bullet and 4 a Moveable; any other category builds a
						// plain GameObject of that category.
						if( event.objectCategory == 5)
							effect = new Bullet( event.objectType, GameData.currentLevel, event.positionX, event.positionY);
						else if( event.objectCategory == 4)
							effect = new Moveable( event.objectType, GameData.currentLevel, event.positionX, event.positionY);
						else
							effect = new GameObject( event.objectCategory, event.objectType, GameData.currentLevel, event.positionX, event.positionY);

						// store it in the first free spawn slot
						for( int idx = 0; idx < spawnedObjects.length; ++idx) {
							// Spawns take slots in the order the drops run, so later actor events
							// address them by that order.
							if( spawnedObjects[idx] == null) {
								spawnedObjects[idx] = effect;
								break;
							}
						}

						GameData.objectLists[0].addElement( effect);
						event.done = true;
						break;
					case ADD_ACTOR:
						if( event.existing)
							effect = existingObjects[event.objectId];
						else
							effect = spawnedObjects[event.objectId];

						// Adds the actor to the script object list through GameData.addObject.
						GameData.addObject( GameData.objectLists[0], effect);
						event.done = true;
						break;
					case SET_FACE:
						Bullet actor;

						actor = event.existing ? (Bullet) existingObjects[event.objectId] : (Bullet) spawnedObjects[event.objectId];
						// lookingDir is 1 or -1 from decode.
						actor.facing = event.lookingDir;
						event.done = true;
						break;
					case SET_STATE:

						actor = event.existing ? (Bullet) existingObjects[event.objectId] : (Bullet) spawnedObjects[event.objectId];
						// Sets the actor's frame to the event's value.
						actor.setFrame( event.animationType, true, true);
						event.done = true;
						break;
					case SET_CARRYING:

						actor = event.existing ? (Bullet) existingObjects[event.objectId] : (Bullet) spawnedObjects[event.objectId];
						// This switches carrying on or off. A negative scriptIndex takes the new
						// frame, and otherwise it is cleared to -1.
						actor.scriptIndex = ((actor.scriptIndex < 0) ? event.animationType : -1);
						event.done = true;
						break;
					case CHOICE:
						// The first frame opens the choice dialog. Once the transition is done,
						// lastResult records whether pendingAction was 1, and the choice ends.
						if( GameData.pendingAction == 0)
							GameData.showDialog( event.animationType, Projection.originY, Projection.originY + Projection.viewHeight);
						else if( GameData.isTransitionDone()) {
							lastResult = GameData.pendingAction == 1;
							GameData.pendingAction = 0;
							event.done = true;
						}
						break;
						
					case BREAK_POINT:
						// A pending skip flag is consumed instead of advancing, once.
						if( !GameData.skipNext)
							GameData.advance();
						else
							GameData.skipNext = false;
						event.done = true;
						break;
						
					case CHANGE_LEVEL:
						// Value 0 moves focus to an actor and requests state 8. Otherwise the
						// player takes frame 13 and state 22 or 13 is requested, depending on
						// whether the current state is 16.
						if( event.animationType == 0) {
							Bullet focus = event.existing ? (Bullet) existingObjects[event.objectId] : (Bullet) spawnedObjects[event.objectId];

							GameData.focusActor = focus;
							nextState = 8;
						} else {
							GameData.player.setFrame( (byte) 13, true, true);
							GameData.soundRequested = true;
							
							if( GameData.currentState == 16)
								nextState = 22;
							else
								nextState = 13;
						}

						event.done = true;
						break;

					case WAIT:
						// With 100 left and delta 40, the wait runs 60, 20, -20 and ends on the
						// third frame.
						if( (event.waitTime -= delta) <= 0)
							event.done = true;
						break;

					case BUG_POSE:
						ParticleEffect particleEffect;
						actor = event.existing ? (Bullet) existingObjects[event.objectId] : (Bullet) spawnedObjects[event.objectId];
						particleEffect = null;
						// Value 1 plays a sound and places effect 1 ahead of the actor by half its
						// width. Value 3 places effect 3 at the actor's row. Any other value ends
						// with no effect.
						if( event.animationType == 1) {
							GameData.playSound( GameData.dialogSound, 1, false, true);
							particleEffect = new ParticleEffect( event.animationType, GameData.currentLevel, actor.cellX, actor.cellY, (actor.pixelX >> 8) + actor.facing * actor.getHalfWidth(), (actor.pixelY >> 8)
									- actor.getHeightOffset());
						} else if( event.animationType == 3) {
							int x = (actor.pixelX >> 8);
							int y = (Projection.rowToY( actor.cellY) - actor.getHeightOffset());
							
							particleEffect = new ParticleEffect( (byte) 3, GameData.currentLevel, actor.cellX, actor.cellY, x, y);
						}

						if( particleEffect != null)
							GameData.activeObjects.addElement( particleEffect);

						event.done = true;
						break;
					}

					if( !event.done)
						allDone = 0;
				}
			}
			
			// update all script objects; an object may remove itself while updating
			for( int idx = 0; idx < GameData.objectLists[0].size(); ++idx) {
				size = GameData.objectLists[0].size();
				((GameObject) GameData.objectLists[0].elementAt( idx)).tick( delta);

				// A size change means the list shifted, so idx steps back and the element moved
				// into this slot is not skipped.
				if( size != GameData.objectLists[0].size())
					--idx;
			}

			for( int idx = 0; idx < existingObjects.length; ++idx) {
				// Actors already moved by an event this frame are not updated a second time.
				if( !existingDone[idx]) {
					existingObjects[idx].update( delta);

					byte kind;
					// Bullets of subtypes outside 0, 1, 9, 11 and 13 turn around and hold the
					// block open. Subtype 12 is let through only when its id is 0.
					if( (existingObjects[idx] instanceof Bullet) && (kind = existingObjects[idx].subtype) != 0 && kind != 1 && kind != 9 && kind != 11 && kind != 13
							&& (existingObjects[idx].id == 0 || kind != 12)) {
						((Bullet) existingObjects[idx]).turnAround();
						allDone = 0;
					}
				}
			}

			for( int idx = 0; idx < spawnedObjects.length; ++idx) {
				if( spawnedObjects[idx] instanceof Moveable && !spawnedDone[idx]) {
					((Moveable) spawnedObjects[idx]).update( delta);

					byte kind;
					if( spawnedObjects[idx] instanceof Bullet) {
						// Spawned subtype 6 holds the block only while getFrameStatus is -1; other
						// subtypes outside 0, 1 and 9 turn around and hold it.
						if( (kind = spawnedObjects[idx].subtype) != 0 && kind != 1 && kind != 9) {
							if( kind != 6) {
								((Bullet) spawnedObjects[idx]).turnAround();
								allDone = 0;
							} else if( ((Bullet) spawnedObjects[idx]).getFrameStatus() == -1)
								allDone = 0;
						}
					}
				}
			}

			if( allDone != 0) {
				// change first event index to next one
				firstIndex = lastIndex + 1;

				// The next block runs to the next break point, inclusive. With break points at 0,
				// 4 and 9 in 12 events, blocks are 1 to 4, 5 to 9 and 10 to 11. The recursive call
				// with delta 0 starts the next block in the same frame.
				if( firstIndex < scripts[activeScript].length) {
					// look for the next break point, after it
					for( int gIdx = firstIndex; gIdx < scripts[activeScript].length; ++gIdx) {
						if( scripts[activeScript][gIdx].breakPoint) {
							lastIndex = gIdx;
							break;
						}
					}

					// if its less, use the end of the script
					// as the last one before stopping
					if( lastIndex < firstIndex)
						lastIndex = scripts[activeScript].length - 1;

					// reset faces, objects, dialogs
					resetState();

					// start the next block right away
					return runFrame( 0);
				} else
					finished = true;
			}
		} else
			finished = true;
		// Drops all per-run tables. Only objects of type 6 from the script list carry over into
		// pendingObjects, which becomes the active list.
		if( finished) {
			// remove script, clean up data
			existingObjects = null;
			spawnedObjects = null;
			existingDone = null;
			spawnedDone = null;
			// The loaded texts are handed to GameData.releaseScripts, and its result replaces
			// them.
			loadedScripts = GameData.releaseScripts( loadedScripts);
			dialogIndices = null;
			activeScript = -1;
			resetState();

			for( int idx = 0; idx < GameData.objectLists[0].size(); ++idx) {
				// Objects of type 6 (particle effects) stay active after the script ends.
				if( GameData.elementAt(  GameData.objectLists[0], idx).type == 6)
					GameData.pendingObjects.addElement( GameData.elementAt(  GameData.objectLists[0], idx));
			}

			GameData.activeObjects = GameData.pendingObjects;
		}

		// Runs on every frame, including the last one, before the lock flags are set again.
		GameData.sortByDepth( GameData.objectLists[0], true);
		Bullet.inputLocked = true;
		Bullet.cameraLocked = true;
		Bullet.updatePaused = true;
		return finished;
	}

	private static void clearScript( int scriptIndex) {
		// Only drops the row; playback state is left alone.
		scripts[scriptIndex] = null;
	}

	/**
	 * Replaces all scripts with those read from the stream. Reading stops at an I/O error, leaving
	 * rows filled so far. A version byte above 1 leaves scripts null.
	 */
	public static void loadScripts( int setId, int itemId) {
		ScriptEvent.unloadAll();

		DataInputStream stream = new DataInputStream( GameEngine.openPairStream( setId, itemId));

		try {
			if( stream.readByte() <= 1) {
				scriptCount = stream.readByte();
				// One extra row is reserved at index scriptCount for addEvent.
				scripts = new ScriptEvent[scriptCount + 1][];
				scripts[scriptCount] = new ScriptEvent[1];

				for( int i = 0; i < scriptCount; ++i) {
					// The stored length excludes the fixed leading event, hence the +1.
					short length = (short) (stream.readShort() + 1);

					scripts[i] = new ScriptEvent[length];

					System.out.println("**************** loading script: "+i);
					
					// Each script starts with this fixed word. Its bit 31 makes it a break point,
					// so it forms the first block on its own.
					scripts[i][0] = new ScriptEvent( 0x80000101);
					
					for( int j = 1; j < length; ++j)
						scripts[i][j] = new ScriptEvent( stream.readInt());
				}
			}
		} catch( IOException e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch( Exception ignored) {
			}
		}
	}

	/**
	 * Needs loaded scripts. Each call replaces the single event in the extra row, which is then
	 * played with startScript(scriptCount, delta).
	 */
	public static void addEvent( short dialogIndex, byte faceIndex) {
		// 9 << 28 sets bit 31 and type bits that decode as 2. This makes a break-point SHOW_DIALOG
		// with that dialog index and face.
		scripts[scriptCount][0] = new ScriptEvent( 0x9 << 28 | (dialogIndex & 0xffff) << 11 | faceIndex & 0xff);
	}

	/**
	 * Frees every row and stops playback; the other static state is left as it is.
	 */
	public static void unloadAll() {
		if( ScriptEvent.scripts != null) {
			for( int i = 0; i < ScriptEvent.scripts.length; ++i)
				clearScript( i);
		}

		ScriptEvent.scripts = null;
		activeScript = -1;
	}

}
