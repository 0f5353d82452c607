package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.ElevatorLevel;
import inferno.data2.IElevator;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import thunderheadeng.util.IdentityHashSet;

/**
 * Class that logs room usage statistics for an evacuation: per-room
 * occupancy at each moment in time.
 */
public class RoomUsageWriter implements Serializable
   {
  /**
   * Serialized with the run, so the node references, the KB and the computed order are kept as
   * they were at construction.
   */
  static final long serialVersionUID = 1L;

  // Minimum width of a room occupancy column.
  private static final int MIN_FLD_LEN = 6;
  
  //*****************************************
  //  Common attributes for regular nodes and composite nodes
  //*****************************************
  private static interface IUsageElement
   {
    public String getName();
    public int getNumOccupants();
    public int getExitedVia();
   }
   
  private static class NodeUsage implements IUsageElement, Serializable
   {
    static final long serialVersionUID = 1L;
    public final ANode node;
    public NodeUsage(ANode node) { this.node = node; }
    public String getName() { return node.name; }
    public int getNumOccupants() { return node.getNumOccupants(); }
    public int getExitedVia() { return node.getExitedVia(); }
   }
   
  /** Usage of an elevator, summed over its pickup nodes. */
  private static class CompositeNodeUsage implements IUsageElement, Serializable
   {
    static final long serialVersionUID = 1L;
    /**
     * The elevator's target node, which supplies the exit count.
     */
    public ANode primary;
    
    /**
     * The individual floor nodes that are aggregated into the main coordinate.
     */
    public List<ANode> nodes;
    
    public CompositeNodeUsage(ANode primary, Collection<ANode> nodes) {
      this.primary = primary;
      this.nodes = new ArrayList<>(nodes);
    }
    
    public String getName() {
      // Takes its name from the first level's pickup node, so an elevator with no levels throws
      // IndexOutOfBoundsException here.
      return nodes.get(0).name;
    }
    
    public int getNumOccupants() {
      int sum = 0;
      for (ANode node : nodes)
        sum += node.getNumOccupants();
      return sum;
    }
    
    public int getExitedVia() {
      // Exits are counted at the target node only; the pickup nodes are left out because
      // writeFrame sums getExitedVia over every column.
      return primary.getExitedVia();
    }
   }

  /** Fixed column headers. */
  public static enum Header implements Supplier<WriterIntl.ColHeader>
  {
      TIME(WriterIntl.intl("time(s)")),
      REMAINING_TOTAL(WriterIntl.intl("Remaining (Total)")),
      EXITED_TOTAL(WriterIntl.intl("Exited (Total)"));

    public final WriterIntl.ColHeader val;

    private Header(final WriterIntl.ColHeader val)
    {
        this.val = val;
    }

    @Override
    public String toString()
    {
        return this.val.toString();
    }

        @Override
        public WriterIntl.ColHeader get()
        {
            return this.val;
        }
   }
    
  private final List<IUsageElement> d_sortedNodes;
  private int d_initialOccupants;
  private KB d_kb;
    
  public RoomUsageWriter(KB kb)
   {
   d_kb = kb;
    
   // Columns are fixed here; nodes or elevators added to the KB later get no column.
   List<IUsageElement> elems = new ArrayList<IUsageElement>( kb.getNodes().size() );        
        
    // Door nodes and all elevator pickup nodes get no column of their own;
    // elevator pickup nodes are reported together per elevator.
    Set<ANode> doorNodes = new IdentityHashSet<ANode>( kb.getDoorNodes() );
    // Pickup nodes are removed from the single-node columns so their occupants are counted once,
    // inside the elevator's composite column.
    doorNodes.addAll( kb.getElevatorModel().getAllElevatorRooms() );
        
    // Filter out: door nodes, elevator rooms
    for (ANode n : kb.getNodes())
      {                
      if (doorNodes.contains(n))
        continue;

      elems.add( new NodeUsage(n) );
      }

    // Add one entry per elevator, aggregating all of its floor nodes
    for (IElevator et : kb.getElevatorModel().getElevators())
      {
      ANode targetNode = et.getTargetNode();
      List<ANode> lobbyNodes = new ArrayList<ANode>( et.getLevels().size() );
      for (ElevatorLevel el : et.getLevels())
        lobbyNodes.add( el.pickupNode );
            
      elems.add( new CompositeNodeUsage( targetNode, lobbyNodes ) );
      }
        
    // Sort elements by name, ignoring case
    Collections.sort( elems, new Comparator<IUsageElement>() {

        @Override
        public int compare(IUsageElement e1, IUsageElement e2)
         {
         // Case-insensitive order; names that are equal except for case keep their insertion
         // order, since the list sort is stable.
         return e1.getName().compareToIgnoreCase( e2.getName() );
         }
      } );
    d_sortedNodes = elems;
    // Recorded at construction but not used by writeFrame, which uses all agents ever spawned
    // instead.
    d_initialOccupants = kb.getAgents().size();
   }
    
  public void writeHeader( PrintStream out )
   {
   // Each header cell is quoted and followed by a comma, so a row ends with a trailing comma;
   // quotes inside names are not escaped.
   Consumer<Object> cb = o ->
      {
      String fmt = '"' + o.toString() + '"';
      out.printf(Locale.ENGLISH, "%s,", fmt);
      };
        
    // Write header -- separate columns by commas (","; hardcoded)
    cb.accept( Header.TIME );
    cb.accept( Header.REMAINING_TOTAL );
    cb.accept( Header.EXITED_TOTAL );
        
    for( IUsageElement e : this.d_sortedNodes )
        {
        cb.accept( e.getName() );
        }
        
    out.println();
    out.flush();
   }
    
  public void writeFrame( PrintStream out, double time )
   {
   // Summing exits over the columns counts every exit once, provided each exit node appears in
   // exactly one column.
   int n, exitedTot = 0;
   for( IUsageElement e : this.d_sortedNodes )
      {      
      exitedTot += e.getExitedVia();
      }

   // Number of occupants still in the simulation: the number who've
   // spawned minus the number who've exited.
   int remainingTot = d_kb.getAllAgentsEver().size() - exitedTot;
        
   // Write current time, num remaining in simulation, 
   // num exited, as well as columns for room/node usage
   out.printf(Locale.ENGLISH, "%9.2f, ", time); 
   out.printf(Locale.ENGLISH, "%8d, ", remainingTot );
   out.printf(Locale.ENGLISH, "%8d, ", exitedTot );
   for( IUsageElement e : d_sortedNodes )
      {
      n = e.getNumOccupants();
      // Width grows with the name so values line up under their headers: a 10-character name gives
      // width 12, a 2-character name the minimum 6.
      int nFldLen = Math.max( MIN_FLD_LEN, e.getName().length() + 2 );
      String fmt = "%" + nFldLen + "d, ";
      // Locale.ENGLISH keeps digit output the same on every platform.
      out.printf(Locale.ENGLISH, fmt, n);
      }

   out.println();
   out.flush();
   }
   }
