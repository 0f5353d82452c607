package inferno.sim;

import inferno.data2.AElevatorScheduler;
import inferno.data2.ANode;
import inferno.data2.ElevatorLevel;
import inferno.data2.EvacElevator;
import inferno.data2.IElevator;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.util.LinkedIdentityHashSet;

/** Manages elevators. */
public class ElevatorModel implements Serializable
   {
   /** Version for serialization. */
   private static final long serialVersionUID = 492666562082182514L;
   
   /**
    * Elevators in the order they were added; indices from getElevator refer to this list.
    */
   private List<IElevator> d_elevators;
   /**
    * The null key holds every elevator not yet placed in a linked group; each other key is a fresh
    * KeyObj naming one group. LinkedHashMap keeps update() visiting the independent set first,
    * then groups in link order.
    */
   private Map<Serializable, Set<IElevator>> d_elevatorLinkedSets;
   /**
    * Filled only by init(), so update() and the lookups below need init() to have run after the
    * last addElevator.
    */
   private Map<IElevator, AElevatorScheduler> d_elevatorSchedulers;
   /**
    * Built on first call to getAllElevatorRooms and never reset, so elevators added after that
    * call are left out.
    */
   private Collection<ANode> memo_getAllElevatorRooms = null;
   
   public ElevatorModel()
      {
      d_elevators = new ArrayList<IElevator>();
      d_elevatorLinkedSets = new LinkedHashMap<>();
      // The null-key entry must exist before addElevator or linkElevators, which both fetch it
      // without a null check.
      d_elevatorLinkedSets.put(null, new LinkedHashSet<IElevator>());
      d_elevatorSchedulers = new HashMap<>();
      }
    
   /** Prepares elevator model for simulation. */
   public void init()
      {
      for (IElevator e : d_elevators)
         {
         e.init();
         
         // Each elevator gets its own scheduler instance, replacing any one left by an earlier
         // init().
         d_elevatorSchedulers.put(e, new EvacElevatorScheduler());
         }
      }
    
   public void linkElevators(Collection<IElevator> elevators)
      {
      // Linked elevators leave the independent set so update() does not schedule them twice.
      // Elevators that were never added are still placed in the group, but d_elevators does not
      // gain them.
      d_elevatorLinkedSets.get(null).removeAll(elevators);
      Set<IElevator> ls = new LinkedHashSet<IElevator>(elevators);
      // Each call makes a new group even if it holds the same elevators as an earlier one; an
      // empty collection makes an empty group.
      d_elevatorLinkedSets.put(new KeyObj(), ls);
      }
   
   /**
    * Returns only the sets of linked <code>IElevator</code>s that have more
    * than one element. Use {@link #addElevator} to add independent elevators.
    */
   public Collection<Set<IElevator>> getLinkedElevators()
      {
      List<Set<IElevator>> copy = new ArrayList<Set<IElevator>>(d_elevatorLinkedSets.size());
      for (Map.Entry<Serializable, Set<IElevator>> e : d_elevatorLinkedSets.entrySet())
         {
         // Groups of one are skipped here, though update() still schedules them through
         // processHallCallsLinked.
         if ((e.getKey() != null) && (e.getValue().size() > 1))
            copy.add(e.getValue());
         }

      return copy;
      }
   
   public void addElevator(IElevator elevator)
      {
      d_elevatorLinkedSets.get(null).add(elevator);
      d_elevators.add(elevator);
      }
   
   /**
    * Returns the specified elevator. Bounds-checks only.
    * @param i index we expect to contain an <code>IElevator</code>
    * @return the <code>IElevator</code> at the specified index
    */
   public IElevator getElevator(int i)
      {
      return d_elevators.get(i);
      }
   
   /**
    * Returns the list of all elevators.
    * @return the elevators added with {@link #addElevator(IElevator)}
    */
   public List<IElevator> getElevators()
      {
      return Collections.unmodifiableList(d_elevators);
      }
      
   /**
    * Order matters: every elevator moves first, then independent and grouped elevators handle hall
    * calls, and call states are cleared only after all of them had a chance.
    */
   public void update(KB kb)
      {
      for (IElevator e : d_elevators)
         {
         e.update(kb);
         }
      
      for (Serializable k : d_elevatorLinkedSets.keySet())
         {
         if (k == null)
            {
            // process individual elevators
            for (IElevator e : d_elevatorLinkedSets.get(k))
               {
               d_elevatorSchedulers.get(e).processHallCallsIndividual(kb, e, e.getInServiceLevels());            
               }
            }
         else
            {
            // process each group of elevators
            Set<IElevator> ls = d_elevatorLinkedSets.get(k);
            // Reads the first member, so an empty linked group would throw NoSuchElementException
            // here.
            IElevator e = ls.iterator().next(); // elevator scheduler is stateless, any of the elevators will work
            d_elevatorSchedulers.get(e).processHallCallsLinked(kb, ls);
            }
         }
      
      for (IElevator e : d_elevators)
         {
         // clear out hall call states after giving every elevator a chance
         // to handle them
         d_elevatorSchedulers.get(e).clearCallStates(e);
         }
      }      
    
   /**
    * Finds the elevator that has the given level. In practice, this should be the
    * first (and only) elevator with the provided level.
    *
    * @param el ElevatorLevel we expect to be associated with a particular elevator
    * @return IElevator associated with <code>el</code>, or null if none found
    */
   public IElevator findElevator(ElevatorLevel el)
      {
      for (IElevator e : d_elevators)
         {
         // The level itself must match: linked elevators share level ids.
         if (e.getLevel(el.levelId) == el)
            return e;
         }

      return null;
      }

   /**
    * Gets the set of all elevator pickup and dropoff locations.
    * <p>
    * Synchronized so that multiple threads don't compute this at once.
    * 
    * @return collection of all nodes in which an elevator might stop to pick up
    *   or drop off Agents at any point throughout the simulation
    */
   public synchronized Collection<ANode> getAllElevatorRooms()
      {
      if (memo_getAllElevatorRooms == null)
         {
         // Levels shared by elevators appear once per elevator, since this is a deque and not a
         // set.
         memo_getAllElevatorRooms = new ArrayDeque<ANode>();
         for (IElevator e : d_elevators)
            for (ElevatorLevel el : e.getLevels())
               memo_getAllElevatorRooms.add(el.pickupNode);
         }
      
      return memo_getAllElevatorRooms;
      }
   
   /** 
    * Returns the amount of time to transport agents from the given ElevatorLevel
    * to the target level.
    * 
    * @param el source level, may be null
    * @return number of seconds needed to transport passengers, or 0.0 if
    *    {@code el} is null
    */
   public double getTransportTime(ElevatorLevel el)
      {
      // findElevator returns null for a level no elevator owns, so a non-null el must belong to a
      // known elevator or this throws.
      return el != null 
         ? el.getDischargeTimeTot( findElevator(el).getTargetLevel() )
         : 0.0;
      }
   
   /**
    * Gets the {@code WingedEdge} edges that are the door edges of the
    * elevator target node for the given level.
    * @param srcLevel active elevator level that shows which target node
    *    we should be examining
    * @return empty set if {@code srcLevel} is null, else the {@code WingedEdge}
    *    doors out of the target elevator node
    */
   public Set<WingedEdge> getTransportEdges(ElevatorLevel srcLevel)
      {
      Set<WingedEdge> endpoints = null;

      if (srcLevel != null)
         {
         // Identity-based, so distinct edges that compare equal are all kept.
         endpoints = new LinkedIdentityHashSet<WingedEdge>();
         
         IElevator elevator = findElevator( srcLevel );
         ANode n = elevator.getTargetNodeFor(srcLevel);
         for (WingedEdge e : n.getDoorsOutOfRoom())
            endpoints.add(e);
         }
      
      return endpoints != null
         ? endpoints
         : Collections.emptySet();
      }
    
   /**
    * Builds search connections from a door of an elevator pickup node to the
    * door edges of the elevator's target node(s).
    * 
    * @param srcEdge edge of a tri in {@code dstNode}
    * @param dstNode node owning the tri
    * @return collection of connections to the target elevator node doors if
    *     {@code srcEdge} is a door and {@code dstNode} is an elevator level,
    *     else empty set
    */
   private Set<PathGen.SearchConnection> getTransportEdges(WingedEdge srcEdge, ANode dstNode)
      {
      // Only door edges into a node with an elevator level produce connections; everything else
      // gets an empty set.
      if (srcEdge.isDoor())
         {
         ElevatorLevel el = dstNode.getElevatorLevel();
         if (el != null)
            {
            Set<PathGen.SearchConnection> connections = new LinkedIdentityHashSet<PathGen.SearchConnection>();
            // active elevator at first level
            ANode nTarget = findElevator( el ).getTargetNode();
            for (WingedEdge target : nTarget.getDoorEdges())
               {
               Tri targetTri = target.getTri(nTarget);
               for (int i = 0; i < 3; i++)
                  {
                  // Finds which of the tri's three edge uses carries this door edge; the
                  // connection starts from that edge use and leads to the tri across it.
                  if (targetTri.eu[i].wedge.equals(target))
                     {
                     connections.add( new PathGen.SearchConnection(
                        targetTri.eu[i], target.getAdjTri(targetTri), true ) );

                     break;
                     }
                  }
               }

            // if double deck, active elevator at second level
            if (findElevator( el ).isDoubleDeck())
               {
               ANode nTarget2 = findElevator( el ).getUpperTargetNode();
               for (WingedEdge target : nTarget2.getDoorEdges())
                  {
                  Tri targetTri = target.getTri(nTarget2);
                  for (int i = 0; i < 3; i++)
                     {
                     if (targetTri.eu[i].wedge.equals(target))
                        {
                        connections.add( new PathGen.SearchConnection(
                           targetTri.eu[i], target.getAdjTri(targetTri), true ) );

                        break;
                        }
                     }
                  }
               }

            return connections;
            }
         }
      
      return Collections.emptySet();
      }
   
   /**
    * Add elevator search connections to the given Tri[] array.
    * 
    * @param nodeTris Tri[] array of Tri objects (typically those
    *    associated with an ANode).
    * @see PathGen
    */
   public void initTriSearchConnections(Tri[] nodeTris)
      {
      // For each tri...
      for (Tri t : nodeTris)
         {
         List<PathGen.SearchConnection> scList = new ArrayList<>();
         
         // Add connections to normal neighbor triangles 
         //   as well as regular walls
         for (int i = 0; i < 3; i++)
            {
            PathGen.SearchConnection sc = new PathGen.SearchConnection(t.eu[i], t.t[i], false);
            scList.add(sc);
            }
         
         // Add elevator connections
         for (int i = 0; i < 3; i++)
            {
            Set<PathGen.SearchConnection> elevatorScs 
               = getTransportEdges(t.eu[i].wedge, t.node);
            scList.addAll( elevatorScs );
            }
         
         // Replaces any connections set before: three neighbor links, then zero or more elevator
         // links per edge.
         t.searchConnections = scList.toArray(new PathGen.SearchConnection[0]);
         } 
      
      }
   
   /** Unique key for a set of linked elevators. */
   private static class KeyObj implements Serializable
      {
      /** Serial version */
      private static final long serialVersionUID = 3316529401959403292L;
      }
   /**
    * Decides which hall call an elevator picks up and when it reroutes.
    */
   private static class EvacElevatorScheduler extends AElevatorScheduler<EvacElevator> implements Serializable
      {
      private static final long serialVersionUID = 1L;

      @Override
      public ElevatorLevel shouldReRouteTo(EvacElevator elevator, Collection<ElevatorLevel> pendingHallCalls)
         {
         // Only valid while the elevator is still heading to a pickup floor; the caller checks the
         // state before calling.
         assert elevator.getState() == IElevator.ElevatorState.MOVING_TO_FLOOR;

         // do not allow rerouting if already pulling doors open for nearest
         // pickup
         if (elevator.isOpeningForPickup())
            return null;

         // the elevator's starting position is the min corner of its target node
         Point3d targetPos = elevator.getTargetNode().getGeometryBounds().getMin();

         // current position: interpolate between the target node and the
         // active pickup node by the pickup progress
         Point3d pos = new Point3d(elevator.getActiveLevel().pickupNode.getGeometryBounds().getMin());
         // pos = target + progress * (pickup - target). With target (0,0,0), pickup (0,0,40) and
         // progress 0.25, pos is (0,0,10).
         pos.sub(targetPos);
         pos.scale(elevator.getPickupProgress());
         pos.add(targetPos);

         // Re-route if another pending hall call lies on the way, i.e. we
         // have already moved towards it and it is closer than its distance
         // from the start.
         List<ElevatorLevel> sorted = new ArrayList<>(pendingHallCalls);
         // Candidates are checked in floor-sorter order, and the first match wins.
         Collections.sort(sorted, elevator.getFloorSorter());

         for (ElevatorLevel el : sorted)
            {
            // stop at the current pickup
            if (el == elevator.getActiveLevel())
               return null;
            // Reaching the active level, or its upper deck pair, ends the search, so only floors
            // sorted before it can be chosen.
            if (elevator.isDoubleDeck() && el == elevator.getDoubleDeckLevelPairs().getUpperLevel(elevator.getActiveLevel()))
               return null;

            // Re-route if:
            // - there's hall call on this floor, and
            // - this elevator can serve this floor, and
            // - for double-deck: it's not the floor where we're directly headed
            // now.
            if (!el.isHallCallActive() || !elevator.isLevelInService(el.levelId) || (elevator.isDoubleDeck() && elevator.getTargetLevel(el) == elevator.getActiveLevel()))
               continue;

            Point3d hallCallPos = el.pickupNode.getGeometryBounds().getMin();
            // Squared distances keep the order without square roots. With target at 0, pos at 10
            // and a call at 30: desired 100 and actual 400 are both under unchanged 900, so the
            // call is on the way.
            double valueDesired = targetPos.distanceSquared(pos),
                  valueActual = pos.distanceSquared(hallCallPos),
                  valueUnchanged = targetPos.distanceSquared(hallCallPos);

            // Both parts must hold: the car has left the start by less than the call's distance,
            // and it is now nearer the call than the start is.
            if (valueDesired < valueUnchanged && valueActual < valueUnchanged)
               {
               // This candidate lies on the way. Pick that candidate!
               return el;
               }
            }
         return null;
         }

      @Override
      public void processHallCallsIndividual(KB kb, EvacElevator elevator, Collection<ElevatorLevel> pendingHallCalls)
         {
         IElevator.ElevatorState state = elevator.getState();

         // States other than READY and MOVING_TO_FLOOR leave the elevator alone this tick.
         if (state == IElevator.ElevatorState.READY)
            {
            // idle: pick up the top priority hall call, if any
            ElevatorLevel hc = getTopPriorityHallCall(elevator, pendingHallCalls);
            if (hc != null)
               {
               elevator.beginPickup(kb, hc.levelId);
               }
            }
         else if (state == IElevator.ElevatorState.MOVING_TO_FLOOR)
            {
            // moving: re-route to a hall call on the way, if any
            ElevatorLevel newFloor = shouldReRouteTo(elevator, pendingHallCalls);
            if (newFloor != null)
               {
               elevator.changePickupTo(kb.getCurrentSimTime(), newFloor.levelId);
               }
            }
         }

      /**
       * Returns the highest priority active hall call this elevator can serve.
       *
       * @param pendingHallCalls hall calls
       * @return the hall call we want to pick up first, or null if none
       */
      public ElevatorLevel getTopPriorityHallCall(EvacElevator elevator, Collection<ElevatorLevel> pendingHallCalls)
         {
         ArrayList<ElevatorLevel> sorted = new ArrayList<>(pendingHallCalls);
         // Sorting a copy keeps the caller's collection in its own order.
         Collections.sort(sorted, elevator.getFloorSorter());

         for (ElevatorLevel l : sorted)
            {
            if (l.isHallCallActive() && elevator.isLevelInService(l.levelId))
               return l;
            }

         return null;
         }
      }
   }
