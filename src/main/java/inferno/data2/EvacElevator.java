/*
 * Simulates one elevator as a timed state machine that moves occupants between level pickup nodes
 * and a discharge node, without routing anyone to it. Each update first moves levels whose
 * tFirstAvailable has passed into service, then updateState counts down the current leg and calls
 * beginState when a leg ends. A trip runs READY, then beginPickup into MOVING_TO_FLOOR with the
 * pickup flag, then AT_FLOOR while loading, then MOVING_TO_FLOOR with the discharge flag, then
 * AT_FLOOR where riders are handed to the discharge node, then READY once that node is empty.
 * Along the way it publishes door-closed time estimates on the nodes and shifts node and occupant
 * animation offsets. Levels must be added before init, and endInit must follow, because it pairs
 * double-deck levels and places the car.
 */
package inferno.data2;

import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;
import inferno.sim.steering.PathFollow;
import inferno.util.ElevatorUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * This class encapsulates the simulation of an elevator WITHOUT the need to
 * actually route occupants to the elevator. However, the public interface makes
 * the properties of the elevator transparent so that higher level logic can
 * also ensure that occs are routed to the elevator as they should be.
 */
public class EvacElevator implements IElevator, Serializable {
    private static final long serialVersionUID = 1L;
    
    
    
    /**
     * Level whose first geometry vertex lies nearest the init node's animated height, as chosen by
     * updateCurrentLevel; it stays null until that method runs.
     */
    private ElevatorLevel d_currentLevel;
    
    /**
     * Changed only through beginState after construction; updateState and getElevatorOffset both
     * branch on it together with the pickup and discharge flags.
     */
    protected ElevatorState d_state;
    
    private final String d_name;
    /**
     * Where the car starts; when it is a different node from the discharge node, the first pickup
     * trip is timed and animated from here.
     */
    protected final ANode d_initNode;
    /**
     * addLevel puts a level here when its tFirstAvailable is above zero; updateLevelsInService
     * later moves it to the in-service map.
     */
    protected final Map<Integer, ElevatorLevel> d_outOfServiceLevels;    // levelId to ElevatorLevel
    protected final Map<Integer, ElevatorLevel> d_inServiceLevels;  // levelId to ElevatorLevel
    private ANode d_dischargeNode;
    /**
     * Set by addLevel when a level's pickup node is the discharge node itself; when it stays null,
     * getTargetLevel falls back to the active level.
     */
    private ElevatorLevel d_dischargeLevel;   // may be null
    private ElevatorLevel d_activeLevel;      // level currently being served
    /**
     * The two flags tell which leg the shared MOVING_TO_FLOOR and AT_FLOOR states stand for:
     * beginPickup sets the pickup flag, closing the pickup doors swaps it for the discharge flag,
     * and READY clears both.
     */
    private boolean d_dischargeActive;  // true when moving from activeLevel to target level
    private boolean d_pickupActive;     // true while moving to and loading at the activeLevel
    /**
     * Set by setTimesForBeginPickup and reduced by dt in updateState; it may go below zero on the
     * last step, which getElevatorOffset clips.
     */
    private double d_tRemPickup;    // time remaining in pickup state
    private double d_tRemDischarge;     // time remaining in discharge state
    /**
     * Earliest time the active level's doors may close; AT_FLOOR pushes it later each step while
     * occupants have just entered or are about to enter.
     */
    private double d_tPickupClose;
    
    private boolean d_isDoubleDeck;
    protected ElevatorLevelPairs d_levelPairs;  // non-null if d_isDoubleDeck is true; the pairs are stored bottom up
    protected double d_openTime;      // [sec]
    protected double d_closeDelay;
    /**
     * NaN until the first update, which update and updateState treat as "no previous step".
     */
    protected double d_tLastUpdate;     // simulation time of last call to update()
    protected double d_rFactor;
    protected double d_maxDensity;    // [persons/m^2]   
    protected Vector3d d_initOffset; // offset from the d_dischargeNode to the initNode
    private final double d_callDistance;
    
    /**
     * Threshold compared with the distance of the first queued occupant at each door in
     * detectOccEntering.
     */
    private double d_detectEnteringOccDist;
    
    // how to sort levels while selecting floor to go pick up. priority levels list are first, followed by the other levels.
    private Comparator<ElevatorLevel> d_prioritySorter;
    
    /**
     * Vector from the active level's pickup node to the discharge node, cached when the discharge
     * leg begins and added to the car offset in updateOccupantLoc.
     */
    private Vector3d d_currentDischargeVector;
    /**
     * True only when the init node differs from the discharge node; cleared when the car first
     * reaches a pickup floor, after which trips start at the discharge node.
     */
    private boolean d_startingAtInit;
    
    /**
     * Only stores configuration; levels come later through addLevel, and node capacities and door
     * estimates are set in init. The car starts READY with no active level.
     */
    public EvacElevator(String name, ANode dischargeNode, double openTime, double closeDelay, double rFactor, double maxDensity, ANode initNode, double callDistance, boolean isDoubleDeck) {
        d_name = name;
        d_dischargeNode = dischargeNode;
        d_openTime = openTime;
        d_closeDelay = closeDelay;
        d_rFactor = rFactor;
        d_maxDensity = maxDensity;
        d_initNode = initNode;
        // Compared by reference, so the same node object for both roles means the car starts at
        // the discharge floor.
        d_startingAtInit = initNode != dischargeNode;
                
        d_isDoubleDeck = isDoubleDeck;
        
        d_initOffset = ElevatorUtil.getTeleportVector(d_dischargeNode, d_initNode);               
        d_callDistance = callDistance;
        // With an empty priority list every comparison falls through to height order, highest
        // level first.
        d_prioritySorter = new PrioritySorter(Collections.emptyList());
        
        d_detectEnteringOccDist = 7;    // distance from the door within which a queued occ counts as entering
        
        d_outOfServiceLevels = new LinkedHashMap<>();
        d_inServiceLevels = new LinkedHashMap<>();
        d_activeLevel = null;
        
        d_state = ElevatorState.READY;
        d_dischargeActive = false;
        d_pickupActive = false;
        d_tLastUpdate = Double.NaN;
        
        d_currentDischargeVector = null;
    }
    
    
                       
    /**
     * Configures every node the car serves: the discharge node, then each pickup node of both
     * level maps with a default door estimate towards the target level. Only levels already added
     * are visited, so all addLevel calls must come first.
     */
    @Override
    public void init() {
        
        // d_dischargeNode should be in the d_inServiceLevels, but is not guaranteed; it needs to be set directly
        configureElevatorNode(d_dischargeNode, null, d_rFactor, d_maxDensity);
        
        for (ElevatorLevel level : d_inServiceLevels.values()) {
            ITimeEstimate ted = ElevatorUtil.getDefaultTimeEstimate(level, getTargetLevel());
            configureElevatorNode(level.pickupNode, ted, d_rFactor, d_maxDensity);
        }
        
        for (ElevatorLevel level : d_outOfServiceLevels.values()) {
            ITimeEstimate ted = ElevatorUtil.getDefaultTimeEstimate(level, getTargetLevel());
            configureElevatorNode(level.pickupNode, ted, d_rFactor, d_maxDensity);
        }   
               
    }
        
    
    /**
     * Pairing has to come before placing the car, because for a double-deck car updateElevatorPos
     * reaches the upper target node through d_levelPairs.
     */
    @Override
    public void endInit() {        
        if (isDoubleDeck()) {
            updateLevelPairs();
        }
        
        // Moves the discharge node, and the upper target node when present, to the init position.
        updateElevatorPos(d_initOffset);
    }
        
            
    /**
     * Advances the elevator to the knowledge base's current time. On the very first call the
     * last-update time is seeded with now, so updateState sees a dt of 0. Levels are promoted
     * before the state step so that a level becoming available at this time is already in service.
     */
    @Override
    public void update(KB kb) {        
        final double t = kb.getCurrentSimTime();        
        
        if (Double.isNaN(d_tLastUpdate)) {
            d_tLastUpdate = t;
        }
        
        assert d_tLastUpdate <= t;
        
        updateLevelsInService(kb);
        updateState(kb);
    }

    /**
     * Files the level by levelId into the in-service map when tFirstAvailable is zero or less, or
     * else into the out-of-service map; a second level with the same id in the same map replaces
     * the first.
     */
    @Override
    public void addLevel(ElevatorLevel level) {
        if (level.tFirstAvailable <= 0) {
            d_inServiceLevels.put(level.levelId, level);
        } else {
            d_outOfServiceLevels.put(level.levelId, level);
        }   
        
        // Reference comparison marks the level that shares the discharge node as the discharge
        // level.
        if (level.pickupNode == d_dischargeNode) {
            d_dischargeLevel = level;
            d_dischargeLevel.isDischargeLevel = true;
        }
    }

    @Override
    public ElevatorLevel getCurrentLevel() {
        return d_currentLevel;
    }
                        
    /**
     * @return the d_name
     */
    @Override
    public String getName() {
        return d_name;
    }

    /**
     * @return the d_state
     */
    @Override
    public ElevatorState getState() {
        return d_state;
    }

    /**
     * Looks in the in-service map first, then the out-of-service map; returns null when neither
     * has the id.
     */
    @Override
    public ElevatorLevel getLevel(int levelId) {
        ElevatorLevel level = d_inServiceLevels.get(levelId);
        return (level != null) ? level : d_outOfServiceLevels.get(levelId);
    }
    
    
    /**
     * Returns a new list with the in-service levels first and then the out-of-service ones, each
     * in insertion order because both maps are LinkedHashMaps.
     */
    @Override
    public List<ElevatorLevel> getLevels() {
        List<ElevatorLevel> levels = new ArrayList<>(d_inServiceLevels.size() + d_outOfServiceLevels.size());
        
        for (ElevatorLevel level : d_inServiceLevels.values()) {            
            levels.add(level);
        }
        
        for (ElevatorLevel l : d_outOfServiceLevels.values()) {
            levels.add(l);
        }
        
        return levels;
    }
    
    
    
    /**
     * Sets the node's door estimate, its radius factor and its capacity. The capacity is at least
     * 1: if KnownFuncs.maxPersons yields 0 for a small area, the node still takes one person.
     */
    private void configureElevatorNode(ANode node, ITimeEstimate defaultTimeEstimate, double rFactor, double maxDensity) {
        node.setDoorsClosed(defaultTimeEstimate);
        node.setRadiusModifier(rFactor);
        node.setMaxOccupants(Math.max(1, KnownFuncs.maxPersons(node.getArea(), maxDensity)), false);
    }
    
    public boolean getDischargeActive() {
        return d_dischargeActive;
    }
    
    public boolean getPickupActive() {
        return d_pickupActive;
    }
    
    @Override
    public double getOpenTime() {
        return d_openTime;
    }
    
    @Override
    public double getCloseDelay() {
        return d_closeDelay;
    }
    
    @Override
    public double getSizeFactor() {
        return d_rFactor;
    }

    /**
     * @return the maxDensity
     */
    @Override
    public double getMaxDensity() {
        return d_maxDensity;
    }

    /**
     * @return the callDistance
     */
    @Override
    public double getCallDistance() {
        return d_callDistance;
    }

    /**
     * @return the initNode
     */
    @Override
    public ANode getInitNode() {
        return d_initNode;
    }

    /**
     * @return maximum capacity at discharge floor
     */
    @Override
    public int getNominalLoad() {
        // Computed straight from the discharge node's area and density, without the minimum of one
        // that configureElevatorNode applies, so it can be 0.
        return KnownFuncs.maxPersons(d_dischargeNode.getArea(), d_maxDensity);
    }

    /**
     * @return True iff the elevator is a double-deck elevator.
     */
    @Override
    public boolean isDoubleDeck() {
        return d_isDoubleDeck;
    }
    
    /**
     * Maps any level to the lower deck of its pair, so a double-deck car is always driven by its
     * lower level; a single-deck car, or a level with no pair, returns the level unchanged.
     */
    public ElevatorLevel getTargetLevel(ElevatorLevel level) {
        if (!isDoubleDeck()) {
            return level;
        }
        
        return d_levelPairs.getLowerLevel(level);
    }
    
    public ElevatorLevel getActiveLevel() {
        return d_activeLevel;
    }
    
    /**
     * @return the discharge node
     */
    @Override
    public ANode getTargetNode() {
        return d_dischargeNode;
    }
    
    @Override
    public ElevatorLevel getTargetLevel() {
        // The discharge level when one exists, otherwise the level being served, which is null
        // while READY.
        return d_dischargeLevel != null ? d_dischargeLevel : d_activeLevel;
    }
    
    /**
     * @return the upper level paired with the target level
     */
    @Override
    public ElevatorLevel getUpperTargetLevel() {        
        // Needs d_levelPairs, so it only works for a double-deck car after endInit.
        return d_levelPairs.getUpperLevel(getTargetLevel());
    }
    
    @Override
    public ANode getUpperTargetNode() {
        return getUpperTargetLevel().pickupNode;
    }
    
    @Override
    public ANode getTargetNodeFor(ElevatorLevel level) {
        if (!isDoubleDeck()) {
            return getTargetNode();
        }
                
        // Lower-deck levels discharge at the discharge node; any other level goes to the node
        // paired above the target level.
        return getDoubleDeckLevelPairs().isLowerLevel(level) ? getTargetNode() : getUpperTargetNode();
    }
    
    public ElevatorLevelPairs getDoubleDeckLevelPairs() {
        return d_levelPairs;
    }    
    
    /**
     * Shifts a lower-deck offset by the vector from the active level's pickup node to its paired
     * upper node, giving the matching offset for the upper deck.
     */
    private Vector3d getUpperLevelOffset(Vector3d offset) {            
        Vector3d teleport = ElevatorUtil.getTeleportVector(d_activeLevel.pickupNode, d_levelPairs.getUpperLevel(d_activeLevel).pickupNode);
        Vector3d newOffset = new Vector3d(offset);
        newOffset.add(teleport);
        return newOffset;
    }
    
        
    /**
     * Enters a state and schedules its effects. For the discharge leg, with now at 100, a total
     * discharge time of 20 and an open time of 3, the discharge doors are marked closed until 120,
     * the active level's doors get an estimate based on 123 plus the pickup total, and the
     * countdown is set to 20.
     */
    @Override
    public void beginState(KB kb, ElevatorState state) {
        d_state = state;
        
        switch (state) {
            case MOVING_TO_FLOOR: {
                // A pickup leg sets the door estimates at both ends and starts the pickup
                // countdown.
                if (d_pickupActive) {
                    setTimesForBeginPickup(kb.getCurrentSimTime(), getMovingToPickupTime(true));
                }
                else if (d_dischargeActive) {        
                    
                    // door of discharge floor closes when occs of active floor are just about to arrive.                
                    final double doorCloseDischargeFloorTime = kb.getCurrentSimTime() + d_activeLevel.getDischargeTimeTot(getTargetLevel());    
                    
                    d_dischargeNode.setDoorsClosed(new ITimeEstimate.Specific(doorCloseDischargeFloorTime));

                    // The car is back for another load after the open time at the discharge floor.
                    final double arrivalTime = doorCloseDischargeFloorTime + d_openTime; 

                    ITimeEstimate.Specific specTime = new ITimeEstimate.Specific(arrivalTime);            
                    ITimeEstimate.FutureFixed futureTime = new ITimeEstimate.FutureFixed(specTime, d_activeLevel.getPickupTimeTot(getTargetLevel()));

                    // The active level learns when the car could next arrive to pick up again.
                    d_activeLevel.pickupNode.setDoorsClosed(futureTime);

                    if (isDoubleDeck()) {
                        ElevatorLevel upperLevel = d_levelPairs.getUpperLevel(d_activeLevel);
                        assert d_activeLevel != upperLevel : "Error: Upper level in a double-deck elevator must not be the active level";

                        upperLevel.pickupNode.setDoorsClosed(futureTime);
                    }

                    // The countdown equals the interval used for the discharge doors, so the car
                    // reaches AT_FLOOR just as those doors are due to reopen.
                    d_tRemDischarge = d_activeLevel.getDischargeTimeTot(getTargetLevel());

                    // compute and cache for updateOccupantLoc()
                    d_currentDischargeVector = ElevatorUtil.getTeleportVector(d_activeLevel.pickupNode, d_dischargeNode);
                }

                break;
            }
            
            case AT_FLOOR: {  
                
                // On reaching the pickup floor: with now at 50, an open time of 3 and a discharge
                // total of 20, the discharge doors are marked closed until 73 and the pickup doors
                // may close at 53 at the earliest.
                if (d_pickupActive) {  
                    
                    double doorsClosedTime = kb.getCurrentSimTime() + d_openTime + d_activeLevel.getDischargeTimeTot(getTargetLevel());
                    
                    final ITimeEstimate.Specific st = new ITimeEstimate.Specific(doorsClosedTime);

                    // close doors at the discharge floor until occs from the active level arrive
                    d_dischargeNode.setDoorsClosed(st);

                    if (isDoubleDeck()) {
                        getUpperTargetNode().setDoorsClosed(st);
                    }    
                    
                    d_tPickupClose = kb.getCurrentSimTime() + d_openTime;
                                        
                    // Computed while the car still counts as starting at init, so the init offset
                    // is still part of the final position.
                    updateElevatorPos(getElevatorOffset());
                    
                    d_startingAtInit = false;   // immediately after the first call to update elevator offset, we are no longer spawned at init
                }
                else if (d_dischargeActive) {  // finish transferring occs to d_dischargeNode                                        
                    
                    // The null estimate ends the closure at the discharge floor before the riders
                    // are handed over.
                    d_dischargeNode.setDoorsClosed(null);
                    
                    if (isDoubleDeck()) {
                        getUpperTargetNode().setDoorsClosed(null);
                    }
                    
                    // The order matters: occupant transforms are refreshed before
                    // performDischarge, which turns each pending transform into a real location.
                    Vector3d offset = getElevatorOffset();
                    updateElevatorPos(offset);
                    updateOccupantLoc(offset);
                    
                    performDischarge(kb);
                }
                
                break;
            }
            
                
            case READY: {
                
                // While idle, the discharge doors get an estimate with no base time and a duration
                // of 1, the same for the upper deck.
                ITimeEstimate.FutureFixed invalid = new ITimeEstimate.FutureFixed(null, 1);
                d_dischargeNode.setDoorsClosed(invalid);                
                
                if (isDoubleDeck()) {                    
                    getUpperTargetNode().setDoorsClosed(invalid);
                }
                
                // Clearing the active level and both flags lets the next beginPickup start a new
                // trip.
                d_activeLevel = null;
                d_pickupActive = false;
                d_dischargeActive = false;
                break;
            }
            
            default: {
                break;
            }
        }
    }
    
    /**
     * Runs one step of the current state. dt is the time since the last call, for example 0.5 when
     * the last call was at 10 and this one is at 10.5, or the whole current time if no call came
     * before.
     */
    @Override
    public void updateState(KB kb) {
        final double t = kb.getCurrentSimTime();
        final double dt = Double.isNaN(d_tLastUpdate) ? t : t - d_tLastUpdate;
        d_tLastUpdate = t; 
        
        switch (d_state) {

            case MOVING_TO_FLOOR: {
                
                if (d_pickupActive) {
                    // decrement time remaining
                    d_tRemPickup -= dt;

                    // Arrival is detected at zero or below, so a step can overshoot;
                    // getElevatorOffset clips the negative remainder.
                    if (d_tRemPickup <= 0) {                    
                        beginState(kb, ElevatorState.AT_FLOOR);
                    }
                    else {
                        updateElevatorPos(getElevatorOffset());   // this is just visual, not functional
                    }
                }
                else if (d_dischargeActive) {
                    // decrement time remaining
                    d_tRemDischarge -= dt;

                    if (d_tRemDischarge <= 0) {
                        beginState(kb, ElevatorState.AT_FLOOR);
                        
                    } else {
                        // Riders are moved along with the car during the discharge leg.
                        Vector3d offset = getElevatorOffset();
                        updateElevatorPos(offset);
                        updateOccupantLoc(offset);
                    }
                }

                break;
            }

            
            case AT_FLOOR: {                
                
                if (d_pickupActive) {

                    // keep the doors open while occs have just entered or are about to enter
                    double tEnteredMeas = detectOccEntered();
                    // For example, with a close delay of 2 and the last entry at 60, the doors
                    // stay open until at least 62.
                    d_tPickupClose = Math.max(d_tPickupClose, tEnteredMeas + d_closeDelay);

                    // detectOccEntering returns now or negative infinity; the latter leaves the
                    // close time unchanged.
                    double tEnteringMeas = detectOccEntering(kb);
                    d_tPickupClose = Math.max(d_tPickupClose, tEnteringMeas + d_closeDelay);

                    // Capacity is taken from the active level's area and is also used for the
                    // upper deck.
                    int areaMaxCapacity = KnownFuncs.maxPersons(d_activeLevel.pickupNode.getArea(), d_maxDensity);
                    ElevatorUtil.processLevelForPickup(d_activeLevel, areaMaxCapacity);
                    
                    if (isDoubleDeck()) {
                        ElevatorLevel upperLevel = d_levelPairs.getUpperLevel(d_activeLevel);
                        assert upperLevel != d_activeLevel : "Error: Upper level in a double-deck elevator must not be the active level";

                        ElevatorUtil.processLevelForPickup(upperLevel, areaMaxCapacity);
                    }
                    
                    // condition for closing doors of d_activeLevel
                    if (theUtil.ge(kb.getCurrentSimTime(), d_tPickupClose, 1e-06)) {  
                                               
                        d_dischargeActive = true;
                        d_pickupActive = false;                        

                        beginState(kb, ElevatorState.MOVING_TO_FLOOR);
                    }
                }
                else if (d_dischargeActive) {
                    
                    // transition when all the occs have exited
                    if (d_dischargeNode.getCurrentUsage().isEmpty() && (!isDoubleDeck() || getUpperTargetNode().getCurrentUsage().isEmpty())) {
                        
                        beginState(kb, ElevatorState.READY);
                    }
                }
                
                break;
            }            
            
            default: {
                break;
            }
        }
    }
    
    
    // move any out-of-service levels that are now available at the current simulation time into service
    protected void updateLevelsInService(KB kb) {  
        final double t = kb.getCurrentSimTime();
        Map<Integer, ElevatorLevel> newInServiceLevels = Collections.emptyMap();
        
        for (ElevatorLevel oosl : d_outOfServiceLevels.values()) {
            if (oosl.tFirstAvailable <= t) {
                if (newInServiceLevels.isEmpty()) {
                    newInServiceLevels = new LinkedHashMap<>();
                }
                
                newInServiceLevels.put(oosl.levelId, oosl);
            }
        }
        
        if (!newInServiceLevels.isEmpty()) {
            d_outOfServiceLevels.keySet().removeAll(newInServiceLevels.keySet());
            d_inServiceLevels.putAll(newInServiceLevels);
        }
    }
    
    
    // moves the discharge node, and the upper target node of a double-deck elevator, by the given offset
    protected void updateElevatorPos(Vector3d offset) {
        d_dischargeNode.setAnimationXform(offset, d_dischargeNode.getAnimRot());
        
        if (isDoubleDeck()) {
            
            ANode upperDischargeNode = getUpperTargetNode();
            upperDischargeNode.setAnimationXform(offset, upperDischargeNode.getAnimRot());
        }
    }
    
    
     /**
     * 
     * @return the offset for the elevator when moving to its current active floor OR target floor, whichever is appropriate.
     */
    private Vector3d getElevatorOffset() {
        // Builds the car offset relative to the discharge node. The vector runs from the start
        // node to the active pickup node and is scaled by a factor from 0 at the start to 1 at the
        // active level. On the pickup leg, with a close time of 2, a travel time of 10 and 7 s
        // elapsed, the factor is (7-2)/10 = 0.5. On the discharge leg, with a close time of 3, a
        // discharge time of 12 and 9 s elapsed, it is 1-(9-3)/12 = 0.5, moving back towards 0.
        Vector3d dischargeOffset = ElevatorUtil.getTeleportVector((d_startingAtInit ? d_initNode : d_dischargeNode), d_activeLevel.pickupNode);

        double factor = 0;

        switch (d_state) {                

            case MOVING_TO_FLOOR: {                          
                
                // use of Math.max(0, d_tRemPickup) in two cases below clips the effect of time between arriving at d_activeLevel (or d_dischargeNode) and beginState(..AT_FLOOR), above.
                
                if (d_pickupActive) {                    
                    final double lhsTime = getMovingToPickupTime(true) - Math.max(0, d_tRemPickup);
                    
                    double startTime = getTargetLevel().closeTime; // wait for door closures
                    double endTime = startTime + getMovingToPickupTime(false);
                    
                    if (lhsTime > startTime && lhsTime < endTime) {                        
                        factor = (lhsTime - startTime) / getMovingToPickupTime(false);                        
                    }
                    else if (lhsTime >= endTime) {
                        factor = 1;
                    }
                }
                else if (d_dischargeActive) {
                   
                    final double lhsTime = d_activeLevel.getDischargeTimeTot(getTargetLevel()) - Math.max(0, d_tRemDischarge);
                    double startTime = d_activeLevel.closeTime;
                    double endTime = startTime + d_activeLevel.getDischargeTime();
                    
                    if (lhsTime > startTime && lhsTime < endTime) {
                        factor = 1 - (lhsTime - startTime) / d_activeLevel.getDischargeTime();
                    }
                    else if (lhsTime <= startTime) {
                        factor = 1;
                    }                    
                }

                break;
            }
                
                
            // At the floor the car sits at the active level while loading and at the discharge
            // node while unloading.
            case AT_FLOOR: {

                if (d_dischargeActive) {
                    factor = 0;

                } else if (d_pickupActive) {
                    factor = 1;
                }

                break;
            }      
            
            default: {
                break;
            }
        }

        final Vector3d result;
        
        // Without a teleport vector the node keeps its current animation offset.
        if (dischargeOffset != null) {
            result = Util3D.scale(dischargeOffset, factor);            
            if (d_startingAtInit) {
                // The init offset is added so that the result, computed from the init node, is
                // still measured from the discharge node.
                result.add(d_initOffset);
            }
        }
        else {            
            result = d_dischargeNode.getAnimOffset();
        }

        return result;
    }
        
    public boolean isLevelInService(int levelId) {
        return d_inServiceLevels.containsKey(levelId);
    }
    
    /**
     * Requires READY and an in-service level; the requested level is mapped to its lower deck, so
     * for a double-deck car the active level is always a lower level.
     */
    @Override
    public void beginPickup(KB kb, int pickupLevelId) {
        assert d_state == ElevatorState.READY;
        assert isLevelInService(pickupLevelId);        
        
        d_activeLevel = getTargetLevel(d_inServiceLevels.get(pickupLevelId));
        d_pickupActive = true;
        
        beginState(kb, ElevatorState.MOVING_TO_FLOOR);
    }
    
    /**
     * Changes the target while the car is already on its pickup leg and keeps the time already
     * travelled. With an old total of 30 and 12 s left, 18 s have passed; a new total of 40 leaves
     * 22 s from tPlanned.
     */
    @Override
    public void changePickupTo(double tPlanned, int pickupLevelId) {
        assert d_state == ElevatorState.MOVING_TO_FLOOR;
        assert d_pickupActive;
        assert isLevelInService(pickupLevelId);
                
        ElevatorLevel oldActiveLevel = d_activeLevel;
        d_activeLevel = getTargetLevel(d_inServiceLevels.get(pickupLevelId));
        
        assert oldActiveLevel != null;
        
        if (oldActiveLevel == null) {
            return;
        }
        
        // time already spent on the way to oldActiveLevel
        double timeTraveled = oldActiveLevel.getPickupTimeTot(getTargetLevel()) - d_tRemPickup;
        
        final double duration =  getMovingToPickupTime(true) - timeTraveled;
        
        setTimesForBeginPickup(tPlanned, duration);
        
        // The level no longer being served gets its default door estimate back.
        if (oldActiveLevel != d_activeLevel) {
            // reset the time estimates for the old active level
            oldActiveLevel.pickupNode.setDoorsClosed(ElevatorUtil.getDefaultTimeEstimate(oldActiveLevel, getTargetLevel()));
        }
    }
        
    /**
     * Fraction of the pickup leg already done: with a total of 40 and 10 s left, the result is
     * 0.75.
     */
    public double getPickupProgress() {
        assert d_state == ElevatorState.MOVING_TO_FLOOR;
        assert d_pickupActive;
        
        final double pickupTime = d_activeLevel.getPickupTimeTot(getTargetLevel());
                
        return (pickupTime - d_tRemPickup) / pickupTime;
    }

    /**
     * True during the last openTime seconds of a move, when the doors are already opening at the
     * active level.
     */
    public boolean isOpeningForPickup() {
        return d_state == ElevatorState.MOVING_TO_FLOOR && d_tRemPickup < d_activeLevel.openTime;
    }
    
    /**
     * The pickup node's last entry time, which is extended by the close delay to hold the doors
     * open.
     */
    private double detectOccEntered() {        
        return d_activeLevel.pickupNode.getTimeLastPersonEntered();
    }
    
    /**
     * Returns now when an occupant is entering or queued close to a door, and negative infinity
     * otherwise. A full pickup node returns negative infinity before any queue is checked, so a
     * full car does not hold its doors open. Door edges whose nodes are the same, exits, doors
     * without a queue estimate, empty queues and queues whose first occupant is farther than the
     * threshold are skipped.
     */
    private double detectOccEntering(KB kb) {       
        
        // first look for entering agents in the pickup node
        if (!d_activeLevel.pickupNode.getEnteringAgents().isEmpty()) {
            return kb.getCurrentSimTime();
        }
        if (!d_activeLevel.pickupNode.hasRoomForOneMore(kb)) {
            return Double.NEGATIVE_INFINITY;
        }
        
        // if there is an agent queued within d_detectEnteringOccDist of a door, then return the current time.
        // otherwise, return -Infinity.
        
        for (WingedEdge e : d_activeLevel.pickupNode.getDoorEdges()) {
            if (e.getNode1() == e.getNode2() || e.isExit()) {
                continue;
            }
            
            DoorQueueEstimate dqe = kb.getPathEstimates().getQueue(e);
            if (dqe == null) {
                continue;
            }
                        
            // Reads the queue in the direction that leads into the pickup node.
            DoorQueueEstimate.OccQueue queue = dqe.getQueue(e.getDir(d_activeLevel.pickupNode));
            
            if (queue.size() == 0) {
                continue;
            }
            
            final DoorQueueEstimate.OccDist od = queue.get(0);
            
            if (od.dist > d_detectEnteringOccDist) {
                continue;
            }
            
            // Without reactive steering, a queued occupant who has no formation leader counts as
            // entering at once.
            if (!kb.getParams().reactive_steering && od.occ.getOcc().formationLeader == null) {
                return kb.getCurrentSimTime();
            }
            
            int begin = queue.getQueueBegin();
            
            // With reactive steering, or with a leader, a queue start of 0 or below, other than
            // -1, does not count as entering.
            if (begin != -1 && begin <= 0) {
                continue;
            }
            
            return kb.getCurrentSimTime();
        }

        return Double.NEGATIVE_INFINITY;
    }
    
    /**
     * Gives every occupant on the active level a pending transform made of the cached discharge
     * vector plus the car offset; their locations are not changed here, performDischarge applies
     * the transform later. The upper deck uses its own vector to the discharge node and the offset
     * shifted by getUpperLevelOffset.
     */
    private void updateOccupantLoc(Vector3d offset) {        
        final Vector3d translation = Util3D.add(d_currentDischargeVector, offset);
        
        final Matrix4d m = Util.translateMat(translation.x, translation.y, translation.z);
        
        // applies the transform to all occs at the level, so that the occs move with the elevator
        BiConsumer<ElevatorLevel, Matrix4d> apply = (level, mat) -> {
            for (OccAgent occAgent : level.pickupNode.getCurrentUsage()) {
                occAgent.getOcc().xform = mat;
            }
        };
        
        apply.accept(d_activeLevel, m);
        
        if (isDoubleDeck()) {
            ElevatorLevel upperLevel = d_levelPairs.getUpperLevel(d_activeLevel);
            
            assert upperLevel != d_activeLevel : "Error: Upper level in a double-deck elevator must not be the active level";
            
            Vector3d transUpperLevel = ElevatorUtil.getTeleportVector(upperLevel.pickupNode, d_dischargeNode);
            transUpperLevel = Util3D.add(transUpperLevel, getUpperLevelOffset(offset));
            
            Matrix4d mUpperLevel = Util.translateMat(transUpperLevel.x, transUpperLevel.y, transUpperLevel.z);
            
            apply.accept(upperLevel, mUpperLevel);
        }
    }        
    
    /**
     * Hands every rider from the active level's pickup node to the target node, and from the upper
     * deck to the upper target node when paired. Each pending transform is applied to the location
     * first, then the mesh triangle and display point are found again, and the occupant's path
     * planner is pointed at the new room.
     */
    private void performDischarge(KB kb) {
        
        final ANode fromNode = getActiveLevel().pickupNode;
        final ANode toNode = getTargetNode();
        
        BiConsumer<ANode, ANode> consumer = (from, to) -> {
        
            // Iterates over a copy so the node's usage collection can change while occupants are
            // moved out.
            for (OccAgent occAgent : new LinkedHashSet<>(from.getCurrentUsage())) {

                // if the occ has a pending transform, apply it to the location
                Occupant occ = occAgent.getOcc();
                if (occ.xform != null) {
                    occ.loc = Util3D.xform(occ.xform, occ.loc);
                    occ.xform = null;
                }
                
                occ.tri = kb.getMesh().getTri(occ.loc);
                occ.displayLoc = new TriPoint(occ.tri, occ.loc);


                occAgent.moveToNode(kb, null, to, kb.getCurrentSimTime());
                
                PathFollow pathFollow = occAgent.getPathFollow();               
                if (pathFollow != null) {
                    pathFollow.getPathPlanner().setRoom(to, occAgent);
                }                
            }
        };
        
        consumer.accept(fromNode, toNode);
        
        if (isDoubleDeck()) {
            consumer.accept(d_levelPairs.getUpperLevel(getActiveLevel()).pickupNode, getUpperTargetNode());
        }
    }
    
    /**
     * Returns the pickup travel time, with door times added when aggregate is true. Starting at
     * init scales the level's pickup time by the ratio of distances: with 30 from the discharge
     * node, 15 from init and a pickup time of 20, the travel is 10, and the aggregate with a close
     * time of 2 and an open time of 3 is 15.
     */
    private double getMovingToPickupTime(boolean aggregate) {
        
        if (!d_startingAtInit) {
            return aggregate ? d_activeLevel.getPickupTimeTot(getTargetLevel()) : d_activeLevel.getPickupTime();
        }
        else if (aggregate) {
            
            Vector3d v0 = ElevatorUtil.getTeleportVector(d_dischargeNode, d_activeLevel.pickupNode);
            double len0 = v0.length();
            
            Vector3d v1 = ElevatorUtil.getTeleportVector(d_initNode, d_activeLevel.pickupNode);
            
            double ratio = v1.length()/len0;
            
            double timeShared = d_activeLevel.getPickupTime();
            return getTargetLevel().closeTime + ratio * timeShared + d_activeLevel.openTime;
        }
        else {
            
            Vector3d v0 = ElevatorUtil.getTeleportVector(d_dischargeNode, d_activeLevel.pickupNode);
            double len0 = v0.length();
            
            Vector3d v1 = ElevatorUtil.getTeleportVector(d_initNode, d_activeLevel.pickupNode);
            
            double ratio = v1.length()/len0;
            
            double timeShared = d_activeLevel.getPickupTime();
            return ratio * timeShared;
        }
    }       
    
    /**
     * Sets door estimates from a start time and a travel interval. With a start of 100, an
     * interval of 25, an open time of 3 and a discharge total of 20, the active doors are marked
     * closed until 125 and the discharge doors until 148; the upper deck shares the arrival
     * estimate.
     */
    private void setTimesForBeginPickup(double tStart, double timeInterval) {
        final double tArrive = tStart + timeInterval;       // active level            
        final ITimeEstimate.Specific arriveEstimate = new ITimeEstimate.Specific(tArrive);
        d_activeLevel.pickupNode.setDoorsClosed(arriveEstimate);

        // discharge door closes when occs arrive at the discharge floor
        final double tDepart = tArrive + d_openTime;
        final double arrivalTime = tDepart + d_activeLevel.getDischargeTimeTot(getTargetLevel());

        d_dischargeNode.setDoorsClosed(new ITimeEstimate.Specific(arrivalTime));
        
        if (isDoubleDeck()) {
            ElevatorLevel upperLevel = d_levelPairs.getUpperLevel(d_activeLevel);
            assert d_activeLevel != upperLevel : "Error: Upper level in a double-deck elevator must not be the active level";
            upperLevel.pickupNode.setDoorsClosed(arriveEstimate);
        }            

        d_tRemPickup = timeInterval;        
    }
    
    /**
     * Replaces the sorter, so later calls to getFloorSorter order by the new list.
     */
    @Override
    public void setTopPriorityFloors(List<Integer> priorityLevels) {
        d_prioritySorter = new PrioritySorter(priorityLevels);
    }
    
    @Override
    public List<Integer> getTopPriorityFloors() {
        // The cast holds because only PrioritySorter instances are ever assigned to the sorter
        // field.
        return Collections.unmodifiableList(((PrioritySorter)d_prioritySorter).d_priorityFloors);
    }
    
    public Comparator<ElevatorLevel> getFloorSorter() {
        return d_prioritySorter;
    }
    
    
    /**
     * Pairs every level, in service or not, bottom up by minimum z. Levels at z 0, 3, 10 and 13
     * become (0,3) and (10,13). With an odd count and assertions off, the last get throws
     * IndexOutOfBoundsException.
     */
    private void updateLevelPairs() {
        
        List<ElevatorLevel> levels = new ArrayList<>(getLevels());
        assert levels.size() % 2 == 0;
        
        // sort bottom up by the minimum z of each level
        levels.sort((ElevatorLevel l1, ElevatorLevel l2) -> Double.compare(
                l1.pickupNode.getGeometryBounds().getMinZ(),
                l2.pickupNode.getGeometryBounds().getMinZ()));
        
        
        d_levelPairs = new ElevatorLevelPairs();

        for (int i = 0; i < levels.size(); i += 2) {

            ElevatorLevel lower = levels.get(i);
            ElevatorLevel upper = levels.get(i + 1);

            d_levelPairs.put(lower, upper);
        }
    }
    
    @Override
    public Collection<ElevatorLevel> getInServiceLevels() {
        return d_inServiceLevels.values();
    }
    
    @Override
    public Collection<ElevatorLevel> getOutOfServiceLevels() {
        return d_outOfServiceLevels.values();
    }  
    
    /**
     * Picks the in-service level whose first geometry vertex is nearest in z to the init node's
     * animated height; ties keep the earlier level, and an empty map gives null.
     */
    private void updateCurrentLevel() {
    
        double initPos = d_initNode.getAnimOffset().z;
        ElevatorLevel closestLevel = null;
        
        for (ElevatorLevel l : d_inServiceLevels.values()) {
            if (closestLevel == null) {
                closestLevel = l;
                continue;
            }
            
            double d0 = Math.abs(initPos - l.pickupNode.getGeometryBounds().getVerts()[0].z);
            double d1 = Math.abs(initPos - closestLevel.pickupNode.getGeometryBounds().getVerts()[0].z);
            
            if (d0 < d1) {
                closestLevel = l;
            }
        }
        
        d_currentLevel = closestLevel;
    }
    
    /**
     * Keeps a two-way map between decks; put updates both maps together so each lookup direction
     * stays consistent.
     */
    public static class ElevatorLevelPairs implements Serializable {
        private static final long serialVersionUID = 1L;

        
        private final Map<ElevatorLevel, ElevatorLevel> lowerToUpper = new LinkedHashMap<>();
        private final Map<ElevatorLevel, ElevatorLevel> upperToLower = new LinkedHashMap<>();
        
        public void put(ElevatorLevel lower, ElevatorLevel upper) {
            lowerToUpper.put(lower, upper);
            upperToLower.put(upper, lower);
        }
        
        // if level is not present in upperToLower, it is its own lower level 
        public ElevatorLevel getLowerLevel(ElevatorLevel level) {
            return upperToLower.getOrDefault(level, level);
        }
        
        // if level is not present in lowerToUpper, it is its own upper level
        public ElevatorLevel getUpperLevel(ElevatorLevel level) {
            return lowerToUpper.getOrDefault(level, level);
        }
        
        public boolean isLowerLevel(ElevatorLevel level) {
            return lowerToUpper.containsKey(level);
        }
        
        public boolean isUpperLevel(ElevatorLevel level) {
            return upperToLower.containsKey(level);
        }

    }
    
    /**
     * Orders levels with the listed floors first, in list order, and all others after them,
     * highest minimum z first. With priorities [5, 2], level 5 comes before level 2, which comes
     * before any unlisted level.
     */
    private static class PrioritySorter implements Comparator<ElevatorLevel>, Serializable {
        private static final long serialVersionUID = 8286020726476684997L;
        

        private List<Integer> d_priorityFloors;
        
        
        public PrioritySorter(List<Integer> priorityFloors) {
            d_priorityFloors = priorityFloors;
        }
        
                
        @Override
        public int compare(ElevatorLevel l1, ElevatorLevel l2) {
            int i1 = d_priorityFloors.indexOf(l1.levelId);
            int i2 = d_priorityFloors.indexOf(l2.levelId);
            
            if (i1 != -1 && i2 != -1) {
                return i1 - i2;
            }
            else if (i1 != -1 && i2 == -1) {
                return -1;
            }
            else if (i1 == -1 && i2 != -1) {
                return 1;
            }
            else {
                // with respect to l1, higher z is a smaller return value
                return -Double.compare(l1.pickupNode.getGeometryBounds().getMinZ(), l2.pickupNode.getGeometryBounds().getMinZ());
            }
        }
    }

    

}
