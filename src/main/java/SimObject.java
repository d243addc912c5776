import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Sim that runs one queued action at a time. state holds the current action id, or -1 when the
 * next one should be taken from actionQueue.
 */
public final class SimObject extends EdithObject  {

	private static final int ACTION_MOVE_TO  = 0;
	private static final int ACTION_TALK_TO   = 1;  // FOR INTERACTIONS
	private static final int ACTION_FOLLOW_TO  = 2;
	private static final int ACTION_IDLE    = 3;

	private int state;

	/**
	 * This has the same value as ACTION_FOLLOW_TO, so tick handles it in that case.
	 */
	private static final int CMD_APPROACH_TARGET    = ACTION_FOLLOW_TO;
	private static final int CMD_REMOVE       = 5;
	private static final int CMD_TASK_DONE      = 4;
	private static final int CMD_FACE_TARGET   = 6;


	/**
	 * One bit per action id, set once that action's first-tick setup has run. With state -1, Java
	 * shifts 1 << -1 into bit 31, which clears no action bit.
	 */
	private int flags;

	private int targetX, targetY;
	private EdithObject targetObject;
	private int targetFacing;

	/**
	 * Each entry is a Vector: an Integer action id followed by its arguments, in the order
	 * dequeueAction reads them.
	 */
	private Vector actionQueue;

	private boolean finalApproach;
	private boolean resetWhenDone = false;
	private boolean walking = false;

	public boolean isPlayer;

	private byte thoughtType;
	/**
	 * Milliseconds the current thought has shown. 0 restarts the timer, and 3000 or more hides it.
	 */
	private long thoughtElapsed;

	/**
	 * The time when the thought animation started.
	 */
	private long thoughtStartTime;
	private int thoughtFrame;

	private int walkPhase;
	private int walkX, walkY;

	public boolean isMoving = false;

	private static final int NEEDS_THOUGHT_PLUS = 1;
	private static final int SKILL_THOUGHT = 3;
	private static final int NEEDS_THOUGHT_MINUS = 2;

	/**
	 * Image of the different thoughts.
	 */
	private static Image thoughtSkillsImage;

	private static Image plumbBobImage;

	private static Image needsMinusImage;
	private static Image needsPlusImage;

	private static Image[] doubleThoughtImages;

	public static final void loadImages()
	{
		thoughtSkillsImage = GameUtils.loadImage("thoughts/Thought_Skills_Strip", true);

		plumbBobImage = GameUtils.loadImage("plumb_bob", true);

		needsMinusImage = GameUtils.loadImage("needs_icons/NeedsIcons_minus_Strip", true);
		needsPlusImage = GameUtils.loadImage("needs_icons/NeedsIcons_plus_Strip", true);
		doubleThoughtImages = new Image[2];
		doubleThoughtImages[0] = GameUtils.loadImage("thoughts/DoublePlus", true);
		doubleThoughtImages[1] = GameUtils.loadImage("thoughts/DoubleMinus", true);
	}

	public SimObject(int guid, int appGuid, boolean player, int nameId)  // CONSTRUCTOR
	{
		super(guid, appGuid, 0, 0, true, nameId);
		state = -1;
		actionQueue= new Vector();
		isPlayer = player;
		if(isPlayer)
		{
			new StringBuffer().append( "new SimObject (player): ").append( name ).toString();
		}
		else
		{
			new StringBuffer().append( "new SimObject: ").append( name ).toString();
		}

		// start with no thought showing
		thoughtElapsed = 3000;
		walkPhase = 0;
		queueActionId(6,true,0);
	}

	/**
	 * A set offset in screen pixels for the position of the Sim artist.
	 * This method allows the Sim to walk diagonal direction in time with
	 * the isometric timer.
	 *
	 * @return offsets. offset[0] is dx and offset[1] is dy.
	 */
	public final int[] getOffset()
	{
		int dx = 0;
		int dy = 0;

		if (walkPhase != 0)
		{
			switch (facing)
			{
				case 0:
					dx = 1;
					dy = 1;
					break;
				case 1:
					dx = 1;
					dy = -1;
					break;

				case 2:
					dx = -1;
					dy = -1;
					break;

				case 3:
					dx = -1;
					dy = 1;
					break;
				default:
					// do nothing
					break;
			}

			// Facing 0 with walkPhase 128 gives dx = (16 * 128) >> 8 = 8 and dy = (8 * 128) >> 8 =
			// 4.
			dx = (dx * 16 * walkPhase) >> 8;
			dy = (dy * 8 * walkPhase)  >> 8;
		}

		// The 8-pixel drop applies even when standing still.
		dy += 8;

		return new int[]{dx,dy};
	}

	private int dequeueAction()  // RETURNS THE TYPE OF ACTION ( from Vector) IF NO ACTION IS IN QUEUE IT RETURNS -1
	{
		int action = -1;

		if (!actionQueue.isEmpty())
		{
			Vector actionQ =(Vector) actionQueue.elementAt(0);
			Enumeration actionQEnum = actionQ.elements();
			// The entry leaves the queue before its arguments are read. A missing argument makes
			// nextElement throw.
			actionQueue.removeElementAt(0);
			action = ((Integer) actionQEnum.nextElement()).intValue();
			switch (action)
			{
				case ACTION_MOVE_TO:
					targetX = ((Integer) actionQEnum.nextElement()).intValue();
					targetY = ((Integer) actionQEnum.nextElement()).intValue();
					break;

				case ACTION_TALK_TO:
					targetObject = (EdithObject) actionQEnum.nextElement();
					break;
				case CMD_APPROACH_TARGET:
					targetObject = (EdithObject) actionQEnum.nextElement();
					finalApproach = ((Boolean) actionQEnum.nextElement()).booleanValue();
					break;
				case CMD_FACE_TARGET:
					targetFacing = ((Integer) actionQEnum.nextElement()).intValue();
					break;
			}
		}
		return action;
	}

	public final void tick(int elapsedTime)
	{

		switch (state)
		{
			case -1:
				// An empty queue returns -1, so the Sim stays idle. A dequeued action first runs
				// on the next tick.
				state = dequeueAction();
				break;

			case ACTION_MOVE_TO:
				moveTo(targetX, targetY);
				break;

			case ACTION_TALK_TO:
				routeToObject(targetObject);
				break;

			case ACTION_FOLLOW_TO:
				turnTowards(targetObject, (!finalApproach), false);
				break;

			case CMD_REMOVE:
				cancelActions();
				SimsApp.app.removeActor(guid - 56);
				break;

			case CMD_TASK_DONE:
				SimsApp.app.openSocialMenu(true);
				// Runs once and then returns to idle.
				state = -1;
				break;

			case ACTION_IDLE:
				state = -1;
				break;

			case CMD_FACE_TARGET:
				// rotateTo turns one quarter per tick. The action ends once it reports no more
				// turning.
				if (!rotateTo(this, targetFacing))
				{
					state = -1;
				}
				break;
		}

		// Until 500 ms have passed, walkPhase tracks the timer so getOffset slides the sprite
		// between cells.
		if (isMoving)
		{
			if (walking && hasElapsed(500))
			{
				walkPhase = 0;

				Lot.instance.reserveTile(this, super.positionX, positionY, false);

				new StringBuffer().append( "move walk: ").append(walkX).append(" ").append(walkY).toString();

				setX(walkX);
				setY(walkY);
				resetTicks();
				if (resetWhenDone)
				{
					stopWalking();
				}
			}
			else
			{
				walkPhase = getTimerPhase(500);
			}
		}
		super.tick(elapsedTime);
	}

	private void stopWalking()
	{
		queueActionId(6,true,0);
		resetTicks();
		isMoving =false;
		resetWhenDone =false;
		walking = false;
	}

	public final void paint(int x, int y, Graphics g)
	{
		if (isPlayer)
		{
			int[] offset =getOffset();
			offset[0]	+= x;
			// The plumb bob sits 75 pixels above the Sim and moves with the walk offset.
			offset[1]	+= (y-75);
			drawPlumbBob(offset[0], offset[1], g);
		}

		if (thoughtElapsed < 3000)
		{
			// The first painted frame only records the start time. Later frames add the wall-clock
			// delta.
			if (thoughtElapsed == 0)
			{
				thoughtElapsed = 1;
				thoughtStartTime = System.currentTimeMillis();
			}
			else
			{
				thoughtElapsed += System.currentTimeMillis() - thoughtStartTime;
				thoughtStartTime = System.currentTimeMillis();
			}

			// center it over the animation
			int targetX=0;
			int targetY=5;
			if(animation != null)
			{
				targetX = animation.getWidth() / 2;
				targetY =  5 - animation.getHeight();

			}
			if (thoughtType != 0)
			{
				// The thought rises one pixel per 100 ms. At 1500 ms it is 15 pixels above
				// targetY.
				int deltaY = (int) (targetY - thoughtElapsed/ 100);
				if(thoughtType == NEEDS_THOUGHT_PLUS)
				{
					drawNeedsPlus(x + targetX - 10 , y + deltaY,g);
				}
				else if(thoughtType == SKILL_THOUGHT)
				{
					drawSkillThought(x+targetX,y+deltaY,g);
				}
				else
				{
					drawNeedsMinus(x + targetX - 10 , y + deltaY,g);
				}
			}
		}
	}

	public final void startPlusThought(int frame)
	{
		thoughtType= NEEDS_THOUGHT_PLUS;
		thoughtFrame =frame;
		thoughtElapsed = 0;
	}

	public final void startMinusThought(int frame)
	{
		thoughtType= NEEDS_THOUGHT_MINUS;
		thoughtFrame =frame;
		thoughtElapsed = 0;
	}

	public final void startSkillThought(int frame)
	{
		thoughtType= SKILL_THOUGHT;
		thoughtFrame =frame;
		thoughtElapsed = 0;
	}

	public final boolean hasPendingActions()
	{
		// True while an action runs or is still queued.
		return !((state == -1) && actionQueue.isEmpty());
	}

	public final void updateBillboards()
	{
		super.updateBillboards();

		int[] offset = getOffset();
		// Moves the billboard by the same walk offset as the sprite.
		billboard.centerX	+= offset[0];
		billboard.baseY	+= offset[1];
	}
	private void setFlagBit(int i)
	{
		flags |= (1 << i);
	}

	private void clearFlagBit(int i)
	{
		flags &= ~(1 << i);
	}

	private boolean hasFlagBit(int i)
	{
		if ((flags & (1 << i)) != 0)
		{
			return true;
		}
		return false;
	}

	private void setStateFlag()
	{
		setFlagBit(state);
	}

	private void clearStateFlag()
	{
		clearFlagBit(state);
	}
	private boolean hasStateFlag()
	{
		return hasFlagBit(state);
	}
	public final void queueMoveTo(int x, int y)  // ADD THE MAIN ACTION STEP TO THE ACTION QUEUE
	{
		Integer actionType;
		Vector action=new Vector();

		actionType =new Integer(ACTION_MOVE_TO);
		action.addElement(actionType);
		action.addElement(new Integer(x));
		action.addElement(new Integer(y));
		actionQueue.addElement(action);
	}

	/**
	 * Queues up an interaction with a particular object.
	 * @param	target		the object
	 */
	public final boolean queueTalkTo(EdithObject target)
	{
		Integer actionType;
		Vector action=new Vector();
		actionType =new Integer(ACTION_TALK_TO);
		action.addElement(actionType);
		action.addElement(target);
		actionQueue.addElement(action);
		return true;
	}

	/**
	 * Queues up an action of the given type that takes no arguments.
	 * @return always true.
	 */
	public final boolean setBehavior(int waitTicks)
	{
		Integer actionType;
		Vector action=new Vector();
		// The parameter is the action id itself, queued with no arguments. This suits only ids
		// that dequeueAction reads nothing more for.
		actionType =new Integer(waitTicks);
		action.addElement(actionType);
		actionQueue.addElement(action);
		return true;
	}

	/**
	 * Cancels all the actions of the sim.
	 */
	public final void cancelActions()
	{
		actionQueue.removeAllElements();
		// The flag must be cleared before state is reset, because the bit cleared is the current
		// state's.
		clearStateFlag();
		state = -1;
		if (isMoving)
		{
			stopWalking();
			clearPath();
			clearFlag(2);
		}
	}

	/**
	 * Queues up a turn towards or away from a particular target.
	 * @param	target	the target object
	 * @param	move	whether to face towards (true) or away from (false) the target.
	 */
	public final boolean queueApproach(EdithObject target, boolean move)
	{
		Integer actionType;
		Vector action=new Vector();

		actionType =new Integer(CMD_APPROACH_TARGET);
		action.addElement(actionType);
		action.addElement(target);
		// Stored as finalApproach. tick passes its negation to turnTowards as towardsTarget.
		action.addElement(new Boolean(move));
		actionQueue.addElement(action);
		return true;
	}

	/**
	 * Queue a rotate-to action.
	 * @param dir Which way to rotate-to, ranging from 0 to 3.
	 */
	public final void queueFaceTarget(int dir)
	{
		Integer actionType;
		Vector action=new Vector();

		actionType =new Integer(CMD_FACE_TARGET);
		action.addElement(actionType);
		action.addElement(new Integer(dir));
		actionQueue.addElement(action);
	}

	private void turnTowards(EdithObject target, boolean towardsTarget, boolean actorTarget)
	{
		boolean success =false;
		EdithObject actor = this;
		int slot;
		int[] pos;
		if (actorTarget)
		{
			actor = target;
			target = this;
			slot = findOwnedSlot(actor.instanceId);
		}
		else
		{
			// stateFlags[9] is the handling slot claimed in routeToObject.
			slot = actor.stateFlags[9];
		}

		// With no slot (-1), or once already facing the target, the action ends.
		if (slot != -1)
		{
			new StringBuffer().append( "Invaled container Slot for targeted object(").append(target).append(") in TurnTowards primitive, container slot id: ").append(slot).toString();
			// The slot position is relative to the target, so the target's position is added.
			pos = target.getPartPosition(slot);
			pos[0] += target.positionX;
			pos[1] += target.positionY;

			success = turnToward(actor, pos[0], pos[1], towardsTarget);
		}

		if (!success)
		{
			state = -1;
		}
	}

	/*******************************************************************
	 * Route to phase of target interaction.
	 *
	 * Stores the target's routing slot and the actor's current slot
	 * in the actor's state vars while walking.
	 */
	private void routeToObject(EdithObject target)
	{
		boolean done = false;
		// The actor (and this) is the object who routes to "this".
		EdithObject actor = this;
		int[] pos;
		int slot;

		// Flag 1 on the target ends the action immediately.
		if (target.hasFlag(1))
		{
			done =true;
		}
		else
		{
			// see if the actor has claimed a handling slot.
			if (!hasStateFlag())
			{
				boolean slotTaken = false;

				// Possible improvement: generate a random slot order.
				for (int i = 0; i < target.getPartCount(); i++)
				{
					if (target.isSlotTaken(i, actor.instanceId))
					{
						slotTaken = true;
					}
					else
					{
						actor.stateFlags[9] = i;

						if (target.claimSlot(actor))
						{
							if(actor instanceof SimObject)
							{
								((SimObject)actor).queueActionId(5 , true,0);
								((SimObject)actor).isMoving = true;
							}
							setStateFlag();
							actor.setFlag(2);
							slotTaken = false;
							break;
						}
						else
						{
							slotTaken = true;
						}

					}
				}

				if (slotTaken)
				{
					if(	(actor instanceof SimObject) &&	 ((SimObject)actor).isPlayer)
					{
						SimsApp.app.endAction(true, false);
						DialogBox.show(new DialogBox(GameCanvas.canvas.getString(334)), 2000);
					}
					actor.stateFlags[9] = -1;	// Reset slot flag
					done =true;
				}
			} // /if claim slot

			if (!done)
			{
				// have a routing slot?
				int k =actor.stateFlags[8];
				pos = target.getSecondaryPosition(k);
				pos[0] += target.positionX;
				pos[1] += target.positionY;

				// On arrival the action ends either way. slotOwners is written only if the slot is
				// still free.
				if (actor.isAt (pos[0],pos[1], 0))
				{
					// claim the target's handling slot
					slot = actor.stateFlags[9];
					if (!target.isSlotTaken(slot, actor.instanceId))
					{
						target.slotOwners[slot] = actor.instanceId;
						done =true;
						new StringBuffer().append( "Object id ").append( actor.instanceId ).append( " has arrived at routing slot ").append(k).toString();
					}

					done =true;
				}
				else
				{
					// if the routing slot does not have a path to it established, then follow it
					if (!tryRouteTo(pos[0],pos[1]))
					{
						new StringBuffer().append( "Routing object: ").append(actor.name).toString();
						new StringBuffer().append( "Target object: ").append(target.name).toString();
						actor.clearPath();
						actor.clearFlag(2);
						if(actor instanceof SimObject)
						{
							((SimObject)actor).queueActionId(6, true, 0);
						}

						slot = actor.stateFlags[9];
						// The slot is free but its cell is blocked, or the slot was lost. Either
						// way the flag is cleared so setup runs again next tick.
						if (!target.isSlotTaken(slot, actor.instanceId) &&
							Lot.instance.isBlocked(pos[0],pos[1]))
						{
							clearStateFlag();
							return;
						}
						else if (target.isSlotTaken(slot, actor.instanceId))
						{
							clearStateFlag();
							return;
						}
						else
						{
							// We check all the Routing Slots until we find an open one
							// to route to.  if one is open, we get a path, if a path can
							// be found for that blank slot, we route to that slot as
							// opposed to the full slot we were routing to before.
							int count = target.getSecondaryCount();
							for (int idx = 0; idx < count; idx++)
							{
								int freeSlotId = target.getSecondaryFlag(idx);
								if (!target.isSlotTaken(freeSlotId, actor.instanceId))
								{
									pos = target.getSecondaryPosition(idx);
									pos[0] += target.positionX;
									pos[1] += target.positionY;
									// Got a new path
									actor.planPath(pos[0],pos[1]);
									if (actor.hasPath())
									{
										// Now I have a plan to get there!
										actor.stateFlags[8] = idx;
										actor.stateFlags[9] = freeSlotId;
										new StringBuffer().append( "Routing slot number: ").append(idx).toString();
										new StringBuffer().append( "Location: ").append(pos[0]).append(", ").append(pos[1]).toString();
										return;
									}
								}
							}// /for freeslot
						}


						// No free routing slot has a path. The player gets message 334 and the
						// action ends.
						if(	(actor instanceof SimObject ) &&
							(((SimObject)actor).isPlayer))
						{
							SimsApp.app.endAction(true,false);
							DialogBox.show(new DialogBox(GameCanvas.canvas.getString(334)) , 2000 );
						}
						done =true;
					}
					else
					{
						// The walk setup runs once per route, guarded by flag 2.
						if (!actor.hasFlag(2))
						{
							if(actor instanceof SimObject)
							{
								((SimObject)actor).queueActionId(5 , true,0);
							}
							actor.setFlag(2);
						}
					}
				}
			}
		}

		if (done)
		{
			actor.clearPath();
			if(actor instanceof SimObject )
			{
				((SimObject)actor).queueActionId(6, true,0);
				((SimObject)actor).isMoving = false;
			}
			// Cleanup runs while state still holds this action, so the right flag bit is cleared.
			clearStateFlag();
			state = -1;
			actor.clearFlag(2);
		}
	}

	private void moveTo (int x, int y)
	{
		EdithObject  actor = this;
		int newX =x;
		int newY =y;
		// First-tick setup for this move.
		if (!hasStateFlag())
		{
			if(actor instanceof SimObject)
			{
				((SimObject)actor).queueActionId(5 , true,0);
				((SimObject)actor).isMoving = true;
			}
			setStateFlag();
			actor.setFlag(2);
		}
		if (actor.isAt(newX,newY,0))
		{
			actor.clearPath();

			if(actor instanceof SimObject )
			{
				((SimObject)actor).queueActionId(6, true,0);
				((SimObject)actor).isMoving =false;
			}
			clearStateFlag();
			state = -1;
			actor.clearFlag(2);
			new StringBuffer().append( "Object id ").append( actor.instanceId ).append( " has arrived.").toString();
			return;
		}
		else
		{
			if (tryRouteTo(newX,newY))
			{
			}
			else
			{
				// Can occur when the target becomes unreachable.
				actor.clearPath();

				if(actor instanceof SimObject )
				{
					((SimObject)actor).queueActionId(6, true,0);
					((SimObject)actor).isMoving =false;
				}

				if(	(actor instanceof SimObject) && ((SimObject)actor).isPlayer)
				{
					DialogBox.show(new DialogBox(GameCanvas.canvas.getString(334)) , 2000 );
				}
				clearStateFlag();
				actor.clearFlag(2);
				// actor is always this SimObject, so only the player resets state. Other Sims stay
				// in ACTION_MOVE_TO, redo setup next tick and retry.
				if(!(actor instanceof SimObject ))
				{
					state = -1;
				}
				if(	(actor instanceof SimObject) && ((SimObject)actor).isPlayer)
				{
					state = -1;
				}
			}
		}
	}

	/**
	 * Helper function for moveTo and otherRoutines.
	 */
	private boolean tryRouteTo(int x, int y)
	{
		boolean pathFailed = false;
		EdithObject obj = this;

		// The starting cell is captured before the move and passed to reserveTile afterwards.
		int startX = super.positionX;
		int startY = obj.positionY;

		// An existing path is reused. A new plan is made only when none is held.
		if (!obj.hasPath())
			obj.planPath(x, y);
		if (!obj.hasPath())
		{
			pathFailed = true;
		}
		else
		{
			try
			{
				int[] pos = obj.getNextRouteDirection();
				// A turn takes the whole tick and restarts the timer, so the step waits a full 500
				// ms after the turn.
				if (turnToward (obj, obj.positionX + pos[0], obj.positionY + pos[1], false))
				{
					obj.resetTicks();
				}
				else if (obj.hasElapsed(500))
				{
					obj.setX(obj.positionX + pos[0]);
					obj.setY(obj.positionY + pos[1]);
					Lot.instance.reserveTile(obj, startX, startY, false);
					obj.resetTicks();
					new StringBuffer().append( "Routing object id ").append( obj.instanceId ).append( " to position: (").append( obj.positionX ).append( ", ").append( obj.positionY ).append( ")").toString();
				}
			}
			catch(Exception e)
			{
				e.getMessage();
				pathFailed = true;
			}
		}// end if path ok
		return !pathFailed;
	}

	/**
	 * Faces the object obj in the direction of coordinates (x,y)
	 * @param	obj
	 * @param	x
	 * @param	y
	 * @param	moveTowardsTarget
	 * @return false if the actor is already facing towards the target, true if
	 * the actor needs to face a different direction to do so.
	 */
	private boolean turnToward(EdithObject obj, int x, int y, boolean moveTowardsTarget)
	{
		int deltaX = x - obj.positionX;
		int deltaY = y - obj.positionY;
		int targetDirection;
		// Picks a quarter by comparing the deltas. (3, 1) gives 0, (-1, 3) gives 3, and the tie
		// (2, 2) gives 3.
		if (deltaX > deltaY)
		{
			if (deltaX > -deltaY)
			{
				targetDirection = 0;
			}
			else
			{
				targetDirection = 1;
			}
		}
		else
		{
			if (deltaX > -deltaY)
			{
				targetDirection = 3;
			}
			else
			{
				targetDirection = 2;
			}
		}

		if (moveTowardsTarget)
		{
			// true selects the opposite direction: 0 and 2 swap, and 1 and 3 swap.
			switch (targetDirection)
			{
				case 0:
					targetDirection = 2;
					break;

				case 1:
					targetDirection = 3;
					break;

				case 2:
					targetDirection = 0;
					break;

				case 3:
					targetDirection = 1;
					break;
				default:
					// do nothing
					break;
			}
		}

		return rotateTo(obj, targetDirection);
	}

	private boolean rotateTo(EdithObject obj, int targetDirection)
	{
		boolean result;

		if (obj.facing != targetDirection)
		{
			// Adding 4 keeps the remainder non-negative. Facing 3 toward 0 gives (0 - 3 + 4) % 4 =
			// 1, which is clockwise.
			int cwDist = (targetDirection - obj.facing + 4) % 4;
			if (cwDist == 1)
			{
				// Clockwise
				obj.setFacing(obj.facing + 1);
			}
			else
			{
				// CounterClockwise
				obj.setFacing(obj.facing + 3);
			}

			// One quarter per call, so a half turn needs two calls before this returns false.
			if (obj.facing != targetDirection)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		else
		{
			result = false;
		}
		return result;
	}


	private final void drawSkillThought(int x, int y,Graphics g)
	{
		int x2 = x - 16;
		int y2 = y - 9;
		int[] oldCR = GameUtils.getClipBounds(g);
		// Frames are stacked vertically in the strip. The clip shows one 32x19 frame, and frame n
		// is drawn shifted up by n * 19. Anchor 20 is TOP | LEFT.
		g.setClip(x2, y2, 32, 19);
		g.drawImage(thoughtSkillsImage,x2,(y2 - thoughtFrame* 19), 20);
		g.setClip(oldCR[0], oldCR[1], oldCR[2], oldCR[3]);
	}

	private final void drawPlumbBob(int x, int y, Graphics g)
	{
		// Drawn only while skillProgress is negative.
		if(SimsApp.app.skillProgress < 0)
		{
			g.drawImage(plumbBobImage , x , y,20);
		}
	}

	private final void drawNeedsPlus(int x, int y, Graphics g)
	{
		int x2 = x - 16;
		int y2 = y - 8;
		int[] oldCR = GameUtils.getClipBounds(g);
		g.setClip(x2, y2, 32, 16);
		g.drawImage(needsPlusImage,x2,(y2 - thoughtFrame* 16), 20);
		g.setClip(oldCR[0], oldCR[1], oldCR[2], oldCR[3]);
	}

	private final void drawNeedsMinus(int x, int y, Graphics g)
	{
		int x2 = x - 16;
		int y2 = y - 8;
		int[] oldCR = GameUtils.getClipBounds(g);
		g.setClip(x2, y2, 32, 16);
		g.drawImage(needsMinusImage,x2,(y2 - thoughtFrame* 16), 20);
		g.setClip(oldCR[0], oldCR[1], oldCR[2], oldCR[3]);
	}
}
